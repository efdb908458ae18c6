/*
 * Keeps one web view's provider boundary object in a final field, so the pairing is fixed when the
 * holder is built.
 */
package app.boundary;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

/**
 * A plain holder for the WebView's provider boundary object of one web view.
 */
public final class WebViewPeer {
    public final WebViewProviderBoundaryInterface provider;

    public WebViewPeer(WebViewProviderBoundaryInterface webViewProviderBoundaryInterface) {
        provider = webViewProviderBoundaryInterface;
    }
}
