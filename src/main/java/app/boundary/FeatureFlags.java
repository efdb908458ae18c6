/*
 * Declares the app's feature flags as static constants and answers support queries by public name
 * by scanning FeatureFlag.registry.
 */
package app.boundary;

/**
 * The WebView features the app asks about. None has a framework API (kind 2); each registers
 * itself in FeatureFlag.registry under its public name, with the key the WebView lists.
 */
public final class FeatureFlags {
    public static final FeatureBase WEB_MESSAGE_LISTENER = new FeatureBase("WEB_MESSAGE_LISTENER", "WEB_MESSAGE_LISTENER", 2);
    // Replying through a listener's reply proxy is part of listener support.
    public static final FeatureBase replyProxyMessaging = WEB_MESSAGE_LISTENER;
    public static final FeatureBase messagePayload = new FeatureBase("WEB_MESSAGE_ARRAY_BUFFER", "WEB_MESSAGE_ARRAY_BUFFER", 2);
    /**
     * The public name and the key differ here, so a query by name must use MULTI_PROCESS while the
     * WebView's list holds MULTI_PROCESS_QUERY.
     */
    public static final FeatureBase multiProcess = new FeatureBase("MULTI_PROCESS", "MULTI_PROCESS_QUERY", 2);
    // Needs MULTI_PROCESS listed and the WebView actually running multi-process.
    public static final FeatureVariant MULTI_PROFILE = new FeatureVariant("MULTI_PROFILE", "MULTI_PROFILE", 1);
    public static final FeatureVariant PROFILE = MULTI_PROFILE;
    /**
     * A query by name must pass CACHE_PROVIDER, not the key PROVIDER_WEAKLY_REF_WEBVIEW.
     */
    public static final FeatureBase PEER_CACHE = new FeatureBase("CACHE_PROVIDER", "PROVIDER_WEAKLY_REF_WEBVIEW", 2);

    /**
     * Whether a registered feature with this public name is supported; false for an unknown name.
     */
    public static boolean isFeatureSupported(String name) {
        // A flag whose name matches but is unsupported does not end the scan. A later flag with
        // the same name can still answer true, and the first supported match returns.
        for (Object flag : FeatureFlag.registry) {
            if (((FeatureFlag) flag).name.equals(name) && ((FeatureFlag) flag).isSupported()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw
     * FeatureFlags.unsupported(), as Boundary's fallback handler does.
     */
    public static RuntimeException unsupported() {
        return new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
    }
}
