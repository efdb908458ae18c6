package app.webmessage;

import android.net.Uri;
import android.webkit.WebView;

import app.boundary.ReplyProxyPeer;

/**
 * Called for each message posted to a listener added through WebViewCompat.addMessageListener.
 */
public interface WebMessageCallback {
    void onMessage(
            WebView view,
            JsonScanner data,                    // The web message.
            Uri sourceOrigin,                    // The source origin of the message.
            boolean isMainFrame,                 // Whether the message is coming from the main frame.
            ReplyProxyPeer replyProxy);
}
