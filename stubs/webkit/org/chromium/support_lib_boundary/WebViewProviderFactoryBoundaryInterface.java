// Stand-in: the WebView "boundary interface" that ships inside AndroidX WebKit and the WebView APK,
// which no registry reachable here serves. Only the members this app calls are declared.
package org.chromium.support_lib_boundary;

import android.webkit.WebView;
import java.lang.reflect.InvocationHandler;

public interface WebViewProviderFactoryBoundaryInterface {
    InvocationHandler createWebView(WebView webView);

    String[] getSupportedFeatures();

    InvocationHandler getProfileStore();

    InvocationHandler getStatics();
}
