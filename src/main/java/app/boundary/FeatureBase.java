/*
 * Supplies the WebView-only flag type, whose support check defers wholly to FeatureFlag.isEnabled.
 */
package app.boundary;

/**
 * A feature that only the WebView provides. Kind 2 marks a feature with no framework API, so it is
 * supported exactly when the WebView lists it (isEnabled, which subclasses may narrow).
 */
public class FeatureBase extends FeatureFlag {
    public FeatureBase(String name, String key, int kind) {
        super(name, key);
    }

    @Override
    public boolean isSupported() {
        return isEnabled();
    }
}
