/*
 * Narrows the WebView provider factory to the four calls the app makes: create a provider for a
 * SelectionWebView, list the supported feature names, and reach the profile store and the statics.
 */
package app.boundary;

import app.bridge.SelectionWebView;

import org.chromium.support_lib_boundary.ProfileStoreBoundaryInterface;
import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

/**
 * The WebView provider factory as the app sees it.
 */
public interface WebViewProviderFactory {
    WebViewProviderBoundaryInterface createWebViewProvider(SelectionWebView selectionWebView);

    String[] getFeatures();

    ProfileStoreBoundaryInterface getProfileStore();

    StaticsBoundaryInterface getStatics();
}
