// Stand-in: the WebView "boundary interface" that ships inside AndroidX WebKit and the WebView APK,
// which no registry reachable here serves. Only the members this app calls are declared.
package org.chromium.support_lib_boundary;

import java.lang.reflect.InvocationHandler;

public interface WebViewProviderBoundaryInterface {
    void addWebMessageListener(String jsObjectName, String[] allowedOriginRules, InvocationHandler listener);

    InvocationHandler getProfile();

    void setProfile(String profileName);
}
