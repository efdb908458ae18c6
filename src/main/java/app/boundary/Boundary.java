/*
 * Loads the WebView's support-library provider factory once, by reflection through the WebView's
 * own class loader, and wraps it as the app's WebViewProviderFactory.
 */
package app.boundary;

import android.webkit.WebView;

import app.reflect.BoundaryReflection;

import java.lang.reflect.InvocationHandler;

import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

public final class Boundary {
    /**
     * The provider factory of the WebView's own support-library glue. When the WebView offers none
     * (no class loader, no glue, any failure), the factory lists no features, so every feature
     * check answers false and nothing else is asked of it.
     */
    public static WebViewProviderFactory factory = load();

    static WebViewProviderFactory load() {
        InvocationHandler glue;
        try {
            // The class is loaded without being initialized. The static
            // createWebViewProviderFactory call then returns the glue's invocation handler.
            glue = (InvocationHandler) Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false, WebView.getWebViewClassLoader())
                    .getDeclaredMethod("createWebViewProviderFactory").invoke(null);
        } catch (Exception | LinkageError failed) {
            // The fallback handler answers only getSupportedFeatures, with an empty array. Every
            // other method throws UnsupportedOperationException.
            glue = (proxy, method, args) -> {
                if ("getSupportedFeatures".equals(method.getName())) {
                    return new String[0];
                }
                throw FeatureFlags.unsupported();
            };
        }
        // The real glue and the fallback both pass through the same proxy cast and adapter, so
        // callers cannot tell which one was loaded.
        return new WebMessageListenerAdapter(BoundaryReflection.castTo(WebViewProviderFactoryBoundaryInterface.class, glue));
    }
}
