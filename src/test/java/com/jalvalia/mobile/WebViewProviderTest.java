/*
 * Drives the app's WebView bridge against a scripted WebView side. The GlueWebView shadow points
 * WebView's class loader at the glue entry point, and @Before puts a handler over the shared
 * Factory there, so the app's calls land on this class's Factory and its per-WebView Provider
 * objects. Provider records each listener with its origin rules and replays page messages into it.
 * Message serves as both message and payload, and Reply collects what the app posts back. The
 * tests cover channel registration with a hello round trip, payload typing and port transfer, and
 * the multi-process rule and per-name caching of profiles.
 */
package com.jalvalia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;
import app.boundary.FeatureFlags;
import app.boundary.ProfilePeer;
import app.boundary.ReplyProxyPeer;
import app.bridge.BackupSupport;
import app.bridge.SelectionWebView;
import app.webmessage.JsonScanner;
import app.webmessage.WebViewCompat;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.chromium.support_lib_boundary.ProfileBoundaryInterface;
import org.chromium.support_lib_boundary.ProfileStoreBoundaryInterface;
import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * A WebView whose glue hands Boundary this test's provider objects. Instrumenting the glue's package
 * gives this class its own sandbox, so Boundary and WebViewApkFeatures (read once) load fresh here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewProviderTest.GlueWebView.class, instrumentedPackages = "org.chromium.support_lib_glue")
public class WebViewProviderTest {
    /**
     * Replaces only the static class-loader lookup, so the glue entry point resolves from the test
     * class path; with the stock shadow, no glue is found and every feature reads as off.
     */
    @Implements(WebView.class)
    public static class GlueWebView extends ShadowWebView {
        @Implementation
        protected static ClassLoader getWebViewClassLoader() {
            return SupportLibReflectionUtil.class.getClassLoader();
        }
    }

    static final Factory WEBVIEW = new Factory("WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER", "MULTI_PROCESS_QUERY", "MULTI_PROFILE");

    @Before
    public void glue() {
        // Set before any test body starts the activity, so the factory is already in place when
        // the app first reaches the glue.
        SupportLibReflectionUtil.factory = handler(WEBVIEW);
        // profilesNeedMultiProcessAndAreKeptPerName turns this off partway through, so every test
        // starts from true.
        WEBVIEW.multiProcess = true;
    }

    @Test
    public void configureWebViewRegistersTheChannelsAndAPostedMessageIsAnswered() throws Exception {
        MainActivity activity = BehindReleaseCheck.start();
        // The allowed origin is the exact loopback origin of the activity's own local server, port
        // included.
        String origin = "http://127.0.0.1:" + activity.localServer.port;
        Provider provider = WEBVIEW.provider(activity.webView);
        // LinkedHashMap keeps registration order, so this also checks that the printer channel is
        // added before the native one; the ArrayList copy makes the key set comparable with a
        // List.
        assertEquals(Arrays.asList("JalvaliaPrinters", "JalvaliaNative"), new ArrayList<>(provider.listeners.keySet()));
        // Every registered channel must allow exactly one origin rule, that server's origin.
        for (String[] allowed : provider.origins.values()) assertEquals(Collections.singletonList(origin), Arrays.asList(allowed));

        // The page has moved on to the login page and says hello over the native channel.
        activity.webView.loadUrl(origin + "/login");
        Reply reply = new Reply();
        // Type 0 carries the JSON text as a string payload, and the answer is checked right after
        // post returns, so the app must post it on the Reply within this call.
        provider.post("JalvaliaNative", activity.webView, origin, new Message(0, "{\"id\":\"h1\",\"operation\":\"hello\"}"), reply);
        assertEquals(1, reply.posted.size());
        JSONObject answer = new JSONObject(reply.posted.get(0));
        assertEquals("h1", answer.getString("id"));
        // The id echoes the request's h1, and the epoch must equal the binding's value read after
        // the reply, so no epoch change may happen in between.
        assertEquals(activity.deviceBinding.currentEpoch(), answer.getLong("epoch"));
        assertTrue(answer.getBoolean("ok"));
        assertTrue(answer.getJSONObject("result").getBoolean("available"));
        // getString throws when the key is absent, so an available result must carry detail as an
        // empty string rather than omit it.
        assertEquals("", answer.getJSONObject("result").getString("detail"));
    }

    @Test
    public void payloadsAreReadByTypeAndRepliesGoOutThroughTheProxy() throws Exception {
        SelectionWebView view = BehindReleaseCheck.start().webView;
        List<JsonScanner> received = new ArrayList<>();
        List<ReplyProxyPeer> peers = new ArrayList<>();
        // Registered directly through WebViewCompat with an unreachable loopback origin; the
        // callback only stores the data and reply peer so later steps can inspect them.
        WebViewCompat.addMessageListener(view, "Test", Collections.singleton("http://127.0.0.1:9"),
                (v, data, origin, main, replyProxy) -> { received.add(data); peers.add(replyProxy); });
        // Fetched after registration: computeIfAbsent returns the Provider already made for this
        // view, whose listeners map now holds Test.
        Provider provider = WEBVIEW.provider(view);
        Reply reply = new Reply();

        // A transferred port reaches the receiver with the message, and a message checked as
        // JSON still reads back as its string.
        Message withPort = new Message(0, "{\"a\":1}");
        // An anonymous port object that overrides nothing; only the identity of its handler is
        // checked.
        InvocationHandler port = handler(new WebMessagePortBoundaryInterface() {});
        withPort.ports = new InvocationHandler[]{port};
        provider.post("Test", view, "http://127.0.0.1:9", withPort, reply);
        assertEquals(1, received.get(0).ports.length);
        // The received port's proxy must still use this very handler, so ports reach the callback
        // without being wrapped in a new handler.
        assertSame(port, Proxy.getInvocationHandler(received.get(0).ports[0].delegate));
        received.get(0).validate();
        assertEquals("{\"a\":1}", received.get(0).getString());
        // The peer posts straight to the Reply given with the message, and the callback itself
        // posts nothing, so pong is its only entry.
        peers.get(0).postMessage("pong");
        assertEquals(Collections.singletonList("pong"), reply.posted);

        // Type 1 with null text is an array-buffer payload, so reading it as a string must fail
        // with this exact accessor message.
        provider.post("Test", view, "http://127.0.0.1:9", new Message(1, null), reply);
        IllegalStateException wrongType = assertThrows(IllegalStateException.class, received.get(1)::getString);
        assertEquals("Wrong data accessor type detected. ArrayBuffer expected, but got String", wrongType.getMessage());

        // A payload type the app does not know is dropped before the callback.
        provider.post("Test", view, "http://127.0.0.1:9", new Message(7, null), reply);
        // Only the two earlier messages arrived: type 7 never reached the callback, and nothing
        // was thrown to the test.
        assertEquals(2, received.size());
    }

    @Test
    public void profilesNeedMultiProcessAndAreKeptPerName() throws Exception {
        MainActivity activity = BehindReleaseCheck.start();
        // MULTI_PROFILE is listed, but the WebView runs single-process.
        WEBVIEW.multiProcess = false;
        // The Statics handler now reports single-process, so MULTI_PROFILE reads unsupported even
        // though getSupportedFeatures still lists it.
        assertFalse(FeatureFlags.isFeatureSupported("MULTI_PROFILE"));
        UnsupportedOperationException refused = assertThrows(UnsupportedOperationException.class, () -> WebViewCompat.getProfile(activity.webView));
        assertEquals("This method is not supported by the current version of the framework and the current WebView APK", refused.getMessage());

        WEBVIEW.multiProcess = true;
        // With multi-process back on, creating the staff WebView must succeed even with null as
        // its second argument.
        SelectionWebView staff = BackupSupport.createEmployeeWebView(activity, null);
        ProfilePeer profile = WebViewCompat.getProfile(staff);
        // A fresh Provider starts at Default, so this name can only have come from the app calling
        // setProfile on the staff WebView.
        assertEquals("jalvalia-employee-v1", profile.profile.getName());
        // assertSame shows that a second lookup for the same WebView returns the cached peer
        // rather than a new wrapper.
        assertSame(profile, WebViewCompat.getProfile(staff));
        // The main WebView never had setProfile called, so its Provider still answers Default.
        assertEquals("Default", WebViewCompat.getProfile(activity.webView).profile.getName());

        // Null makes getProfile return a null handler; although a peer was returned for this
        // WebView before, the next lookup must throw.
        WEBVIEW.provider(staff).profile = null;
        IllegalStateException missing = assertThrows(IllegalStateException.class, () -> WebViewCompat.getProfile(staff));
        assertEquals("WebView returned the name of a non-existent Profile.", missing.getMessage());
    }

    /** The WebView side's view of an object: calls go straight to it. */
    static InvocationHandler handler(Object target) {
        // Mirrors how objects cross the boundary: each call on the proxy is invoked reflectively
        // on the target, and an exception thrown by the target is unwrapped, so callers see the
        // original exception rather than InvocationTargetException.
        return (proxy, method, args) -> {
            try {
                // The Method belongs to the interface the caller proxied, so the target must
                // implement that interface, or invoke throws IllegalArgumentException.
                return method.invoke(target, args);
            } catch (InvocationTargetException thrown) {
                throw thrown.getCause();
            }
        };
    }

    static final class Factory implements WebViewProviderFactoryBoundaryInterface {
        final String[] features;
        /**
         * WeakHashMap keys on the WebView object itself, giving one Provider per view without
         * holding the view alive.
         */
        final Map<WebView, Provider> providers = new WeakHashMap<>();
        /**
         * The Statics handler reads this on every call, so flipping it changes the answer without
         * a new factory.
         */
        volatile boolean multiProcess;

        Factory(String... features) {
            this.features = features;
        }

        Provider provider(WebView view) {
            // Used both by createWebView and by the tests, so the app and the test side always see
            // the same Provider for a view.
            return providers.computeIfAbsent(view, v -> new Provider());
        }

        @Override public InvocationHandler createWebView(WebView webView) { return handler(provider(webView)); }
        @Override public String[] getSupportedFeatures() { return features; }
        /**
         * An anonymous profile store that overrides nothing; profile names are answered by each
         * Provider's getProfile instead.
         */
        @Override public InvocationHandler getProfileStore() { return handler(new ProfileStoreBoundaryInterface() {}); }
        /**
         * The Statics object answers just one question, with the current multiProcess flag.
         */
        @Override public InvocationHandler getStatics() { return handler((StaticsBoundaryInterface) () -> multiProcess); }
    }

    static final class Provider implements WebViewProviderBoundaryInterface {
        /**
         * Insertion order is kept, which the registration-order check relies on; registering a
         * name twice replaces its listener and its rules.
         */
        final Map<String, InvocationHandler> listeners = new LinkedHashMap<>();
        final Map<String, String[]> origins = new LinkedHashMap<>();
        /**
         * Every WebView starts in the profile named Default until setProfile is called.
         */
        String profile = "Default";

        @Override
        public void addWebMessageListener(String name, String[] allowedOriginRules, InvocationHandler listener) {
            listeners.put(name, listener);
            origins.put(name, allowedOriginRules);
        }

        @Override
        public InvocationHandler getProfile() {
            String name = profile;
            // The name is captured when getProfile is called; a null name gives a null handler
            // instead of a profile.
            return name == null ? null : handler(new ProfileBoundaryInterface() {
                @Override public String getName() { return name; }
                // Every profile here returns the same process-wide CookieManager.
                @Override public CookieManager getCookieManager() { return CookieManager.getInstance(); }
            });
        }

        @Override public void setProfile(String name) { profile = name; }

        /** Delivers a page's message the way the WebView calls the listener it was given. */
        void post(String name, WebView view, String origin, Message message, Reply reply) {
            // Rebuilds the listener interface over the handler the app registered, as the WebView
            // side calls it; an unregistered name passes a null handler, and newProxyInstance
            // throws NullPointerException.
            WebMessageListenerBoundaryInterface listener = (WebMessageListenerBoundaryInterface) Proxy.newProxyInstance(
                    getClass().getClassLoader(), new Class<?>[]{WebMessageListenerBoundaryInterface.class}, listeners.get(name));
            // The message and the reply cross as handlers, and the fourth argument, the main-frame
            // flag, is always true.
            listener.onPostMessage(view, handler(message), Uri.parse(origin), true, handler(reply));
        }
    }

    /**
     * One object is both the message and its payload: getMessagePayload wraps this same object, so
     * getType and getAsString read the type and text given to the constructor.
     */
    static final class Message implements WebMessageBoundaryInterface, WebMessagePayloadBoundaryInterface {
        final int type;
        final String text;
        /**
         * Empty unless a test sets it, so a plain message carries no ports.
         */
        InvocationHandler[] ports = new InvocationHandler[0];

        Message(int type, String text) {
            this.type = type;
            this.text = text;
        }

        @Override public String getData() { return text; }
        @Override public InvocationHandler getMessagePayload() { return handler(this); }
        @Override public InvocationHandler[] getPorts() { return ports; }
        @Override public int getType() { return type; }
        @Override public String getAsString() { return text; }
        /**
         * Always the same two bytes whatever the text; only the type decides which accessor the
         * app may use.
         */
        @Override public byte[] getAsArrayBuffer() { return new byte[]{1, 2}; }
    }

    static final class Reply implements JsReplyProxyBoundaryInterface {
        final List<String> posted = new ArrayList<>();
        Object peer;

        /**
         * The peer is created on the first call and the same object is returned after that; a
         * failing create is rethrown as IllegalStateException, and a null result makes the next
         * call create it again.
         */
        @Override
        public Object getOrCreatePeer(Callable<Object> create) {
            try {
                if (peer == null) peer = create.call();
                return peer;
            } catch (Exception failed) {
                throw new IllegalStateException(failed);
            }
        }

        @Override public void postMessage(String message) { posted.add(message); }
    }
}
