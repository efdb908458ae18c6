/*
 * Adapts the WebView's reflection-based boundary objects to the app's own types. As a factory it
 * forwards provider, profile store and statics requests to the delegate and casts each result to
 * its boundary interface through BoundaryReflection. As a listener it turns each incoming message
 * into a JsonScanner carrying wrapped ports, then hands it with a reply peer to the delegate's
 * onMessage.
 */
package app.boundary;

import android.net.Uri;
import android.webkit.WebView;

import app.bridge.SelectionWebView;
import app.bridge.TaskCallable;
import app.reflect.BoundaryReflection;
import app.webmessage.JsonScanner;
import app.webmessage.WebMessageCallback;

import java.lang.reflect.InvocationHandler;

import org.chromium.support_lib_boundary.IsomorphicObjectBoundaryInterface;
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.chromium.support_lib_boundary.ProfileStoreBoundaryInterface;
import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

/**
 * One type serves several roles, chosen by what delegate holds: a provider factory, a
 * WebMessageCallback for onPostMessage, or a WebMessagePortBoundaryInterface for port wrappers.
 * Each method casts delegate to its own role, so a mismatch throws ClassCastException.
 */
public final class WebMessageListenerAdapter implements WebMessageListenerBoundaryInterface, WebViewProviderFactory {
    /**
     * Public and mutable because port wrappers are built with the no-argument constructor and
     * given their delegate afterwards.
     */
    public Object delegate;

    public WebMessageListenerAdapter(Object delegate) {
        this.delegate = delegate;
    }

    @Override
    public WebViewProviderBoundaryInterface createWebViewProvider(SelectionWebView selectionWebView) {
        // The delegate returns a raw object for the given view, which is cast to the provider
        // interface before it is returned.
        return BoundaryReflection.castTo(WebViewProviderBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface) delegate).createWebView(selectionWebView));
    }

    @Override
    public String[] getFeatures() {
        // Reports what the delegate factory supports, unlike getSupportedFeatures, which reports
        // this listener's fixed list.
        return ((WebViewProviderFactoryBoundaryInterface) delegate).getSupportedFeatures();
    }

    @Override
    public ProfileStoreBoundaryInterface getProfileStore() {
        return BoundaryReflection.castTo(ProfileStoreBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface) delegate).getProfileStore());
    }

    @Override
    public StaticsBoundaryInterface getStatics() {
        return BoundaryReflection.castTo(StaticsBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface) delegate).getStatics());
    }

    @Override
    public String[] getSupportedFeatures() {
        // Fixed features this adapter declares as a listener, the same whatever the delegate is.
        return new String[]{"WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER"};
    }

    @Override
    public void onPostMessage(WebView webView, InvocationHandler messageHandler, Uri uri, boolean isMainFrame, InvocationHandler replyProxyHandler) {
        JsonScanner message;
        WebMessageBoundaryInterface webMessageBoundaryInterface = BoundaryReflection.castTo(WebMessageBoundaryInterface.class, messageHandler);
        InvocationHandler[] portHandlers = webMessageBoundaryInterface.getPorts();
        WebMessageListenerAdapter[] portAdapters = new WebMessageListenerAdapter[portHandlers.length];
        // Each port handler gets its own adapter whose delegate is the port boundary interface,
        // kept in the same order as the message's ports.
        for (int i = 0; i < portHandlers.length; i++) {
            InvocationHandler portHandler = portHandlers[i];
            WebMessageListenerAdapter webMessageListenerAdapter = new WebMessageListenerAdapter();
            webMessageListenerAdapter.delegate = BoundaryReflection.castTo(WebMessagePortBoundaryInterface.class, portHandler);
            portAdapters[i] = webMessageListenerAdapter;
        }
        // With the payload feature enabled, type 0 is read as a string and type 1 as an array
        // buffer. Any other type leaves message null, and the message is dropped without calling
        // the delegate.
        if (FeatureFlags.messagePayload.isEnabled()) {
            WebMessagePayloadBoundaryInterface webMessagePayloadBoundaryInterface = BoundaryReflection.castTo(WebMessagePayloadBoundaryInterface.class, webMessageBoundaryInterface.getMessagePayload());
            int type = webMessagePayloadBoundaryInterface.getType();
            if (type != 0) {
                if (type != 1) {
                    message = null;
                } else {
                    message = new JsonScanner(webMessagePayloadBoundaryInterface.getAsArrayBuffer());
                }
            } else {
                message = new JsonScanner(0, webMessagePayloadBoundaryInterface.getAsString());
            }
        } else {
            // Without the payload feature only string data is read, so every message reaches the
            // delegate.
            message = new JsonScanner(0, webMessageBoundaryInterface.getData());
        }
        if (message != null) {
            message.ports = portAdapters;
            IsomorphicObjectBoundaryInterface replyProxy = BoundaryReflection.castTo(JsReplyProxyBoundaryInterface.class, replyProxyHandler);
            // getOrCreatePeer returns the peer already attached to this reply proxy or creates one
            // through the callable. The result is cast to ReplyProxyPeer.
            ReplyProxyPeer replyProxyPeer = (ReplyProxyPeer) replyProxy.getOrCreatePeer(new TaskCallable(replyProxy, 2));
            ((WebMessageCallback) delegate).onMessage(webView, message, uri, isMainFrame, replyProxyPeer);
        }
    }

    /**
     * Leaves delegate null, so the caller must set it before calling any method that casts it.
     */
    public WebMessageListenerAdapter() {}
}
