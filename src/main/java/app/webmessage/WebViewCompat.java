/*
 * Registers web message listeners and looks up profiles for a web view. Both go through a peer
 * whose provider is made by Boundary.factory. Each public entry point first checks its feature
 * flag and throws before any peer is created. Peers are cached in a weak map only when PEER_CACHE
 * is supported. Profile peers are cached by name in the output map of a shared PrinterService that
 * is created on first use.
 */
package app.webmessage;

import android.net.Uri;

import app.boundary.FeatureFlags;
import app.boundary.Boundary;
import app.boundary.ProfilePeer;
import app.boundary.ProfilePeerFactory;
import app.boundary.PrinterService;
import app.boundary.WebMessageListenerAdapter;
import app.boundary.WebViewPeer;

import app.bridge.SelectionWebView;

import app.reflect.BoundaryReflection;
import app.reflect.ListenerHandle;

import java.lang.reflect.InvocationHandler;
import java.util.HashMap;
import java.util.Set;
import java.util.WeakHashMap;

import org.chromium.support_lib_boundary.ProfileBoundaryInterface;

public abstract class WebViewCompat {

  // Peers cached per web view when the feature allows it
  public static final WeakHashMap peers;

  static {
    Uri.parse("*");
    Uri.parse("");
    peers = new WeakHashMap();
  }

  public static void addMessageListener(
          SelectionWebView webview,
          String jsObjectName,
          Set allowedOrigins,
          WebMessageCallback cb) {
    if (!FeatureFlags.WEB_MESSAGE_LISTENER.isSupported()) throw FeatureFlags.unsupported();
    final var peer = getPeer(webview);
    // toArray with a String array throws ArrayStoreException if the set holds a non-String
    // element.
    final var origins = (String[]) allowedOrigins.toArray(new String[0]);
    // The callback is wrapped twice, first in the adapter and then in a ListenerHandle, before it
    // reaches the provider.
    peer.provider.addWebMessageListener(
            jsObjectName,
            origins,
            new ListenerHandle(new WebMessageListenerAdapter(cb)));
  }

  public static ProfilePeer getProfile(SelectionWebView webview) {
    if (!FeatureFlags.PROFILE.isSupported()) throw FeatureFlags.unsupported();
    final var peer = getPeer(webview);
    // Later calls reuse this store, so every web view's profiles share one name-keyed cache.
    if (PrinterService.instance == null) PrinterService.instance = new PrinterService(Boundary.factory.getProfileStore());
    final var store = PrinterService.instance;
    final InvocationHandler profile = peer.provider.getProfile();
    final var boundaryProfile = BoundaryReflection.castTo(ProfileBoundaryInterface.class, profile);
    if (boundaryProfile == null) {
      throw new IllegalStateException("WebView returned the name of a non-existent Profile.");
    }
    // The factory only runs on a cache miss, so a second web view whose profile has the same name
    // gets the same ProfilePeer back.
    return (ProfilePeer) ((HashMap) store.output).computeIfAbsent(
            boundaryProfile.getName(), new ProfilePeerFactory(boundaryProfile));
  }

  public static WebViewPeer getPeer(SelectionWebView webview) {
    if (FeatureFlags.PEER_CACHE.isSupported()) {
      // The map holds web view keys weakly, so a cached peer can be dropped once its web view is
      // no longer strongly reachable.
      return (WebViewPeer)peers.computeIfAbsent(
              webview, (_webview) -> new WebViewPeer(Boundary.factory.createWebViewProvider(webview)));
    } else {
      // Without the cache, each call builds a new peer with a new provider.
      return new WebViewPeer(Boundary.factory.createWebViewProvider(webview));
    }
  }
}
