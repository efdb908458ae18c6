// Stand-in: the WebView "boundary interface" that ships inside AndroidX WebKit and the WebView APK,
// which no registry reachable here serves. Only the members this app calls are declared.
package org.chromium.support_lib_boundary;

/**
 * The library's interface also has Safe Browsing calls such as initSafeBrowsing, which are absent
 * here.
 */
public interface StaticsBoundaryInterface {
    boolean isMultiProcessEnabled();
}
