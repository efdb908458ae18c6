package app.boundary;

/**
 * The contract every feature flag implements; FeatureFlag carries its name and support checks.
 */
public interface ConditionallySupportedFeature {
}
