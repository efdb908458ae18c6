// Stands in for the entry point of the WebView APK's support-library glue, which Boundary looks up
// through WebView.getWebViewClassLoader(): it hands out the provider factory a test put here.
package org.chromium.support_lib_glue;

import java.lang.reflect.InvocationHandler;

public final class SupportLibReflectionUtil {
    public static InvocationHandler factory;

    public static InvocationHandler createWebViewProviderFactory() {
        // Returns whatever a test stored, null until set; the WebView APK's glue builds a new
        // factory handler here instead.
        return factory;
    }
}
