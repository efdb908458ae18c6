/*
 * Robolectric tests that drive the activity's WebChromeClient, its permission handling and its
 * download listener. They then inspect what was started, what the page callback received, and
 * which script last ran in the WebView. Each test starts its own activity, so nothing carries
 * between tests. Within a test, however, the steps build on each other: an open chooser or
 * permission request stays pending until a result, a newer request or a cancel ends it. The static
 * helpers wrap the shadow lookups and fake the chooser parameters and system permission results.
 */
package app.bridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;
import com.jalvalia.mobile.BehindReleaseCheck;
import com.jalvalia.mobile.MainActivity;
import com.jalvalia.mobile.MainActivityShellTest.PageRequest;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class ChromeClientHandlerTest {
    /**
     * Permission array the chooser's camera prompt must request, compared as a whole.
     */
    static final String[] CAMERA = {Manifest.permission.CAMERA};
    /**
     * Resource that ask uses when no resources are given: video capture only.
     */
    static final String[] VIDEO = {PermissionRequest.RESOURCE_VIDEO_CAPTURE};

    /**
     * FileChooserParams stub in open mode with the given capture flag. The varargs array is
     * returned as is, so blank or mixed-case entries reach the handler unchanged. createIntent
     * gives a plain any-type GET_CONTENT intent.
     */
    static FileChooserParams accepting(boolean capture, String... types) {
        return new FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return types; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
    }

    /**
     * The client the activity installed on its WebView is read back from the shadow, so the tests
     * exercise the real wiring.
     */
    static WebChromeClient chrome(MainActivity activity) { return shadowOf(activity.webView).getWebChromeClient(); }

    /**
     * Consumes the next activity started for a result, so each call moves on to a later start; a
     * skipped one would be read by the next call.
     */
    static IntentForResult nextForResult(MainActivity activity) { return shadowOf(activity).getNextStartedActivityForResult(); }

    /** Delivers a permission result the way the system does (this also ends the open request). */
    static void permissionResult(MainActivity activity, int code, String[] names, int[] results) {
        // Sends the result through the dispatch path used for permission results, with names and
        // results carried as extras. Results use 0 for granted and -1 for denied, matching the
        // PackageManager constants.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", code, Activity.RESULT_OK,
            new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /**
     * answers::add records every value the page callback receives, including null for a replaced
     * or empty chooser, so answers.size counts callbacks.
     */
    static boolean choose(MainActivity activity, List<Uri[]> answers, String... types) {
        return chrome(activity).onShowFileChooser(activity.webView, answers::add, accepting(false, types));
    }

    /**
     * Same as choose but with capture on, which for image-only requests goes through the camera
     * permission first.
     */
    static boolean capture(MainActivity activity, List<Uri[]> answers, String... types) {
        return chrome(activity).onShowFileChooser(activity.webView, answers::add, accepting(true, types));
    }

    /**
     * Script last passed to evaluateJavascript; the tests use it to see notices sent to the page.
     */
    static String lastScript(MainActivity activity) { return shadowOf(activity.webView).getLastEvaluatedJavascript(); }

    @Test
    public void fileChooserPicksImagesOrFilesAndAnswersOnce() throws Exception {
        MainActivity activity = BehindReleaseCheck.start();
        List<Uri[]> answers = new ArrayList<>();
        // With these three types the image picker still opens with code 4101. This shows that a
        // blank entry, an upper-case MIME type and the .heic extension all pass as images.
        assertTrue(choose(activity, answers, " ", "IMAGE/JPEG", ".heic"));
        IntentForResult picker = nextForResult(activity);
        assertEquals(4101, picker.requestCode);
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        // One URI arrives as data and two as clip data; the assertion below expects all three,
        // data first, then clip items in order.
        Intent picked = new Intent().setData(Uri.parse("content://media/1"));
        picked.setClipData(new ClipData("photos", new String[] {"image/*"}, new ClipData.Item(Uri.parse("content://media/2"))));
        picked.getClipData().addItem(new ClipData.Item(Uri.parse("content://media/3")));
        activity.onActivityResult(4101, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[] {Uri.parse("content://media/1"), Uri.parse("content://media/2"), Uri.parse("content://media/3")},
            answers.get(0));
        // A repeated result for the same code is ignored because the callback was already
        // answered, so answers stays at one.
        activity.onActivityResult(4101, Activity.RESULT_OK, picked);
        assertEquals(1, answers.size());

        // One non-image type sends the page to the general chooser; a new chooser closes the old one.
        choose(activity, answers, "image/png", ".pdf");
        IntentForResult files = nextForResult(activity);
        assertEquals(4103, files.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, files.intent.getAction());
        // An empty type list also opens the general chooser. Opening it answers the previous,
        // still-open chooser with null, which becomes answers.get(1).
        choose(activity, answers);
        assertEquals(4103, nextForResult(activity).requestCode);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));

        // An empty pick is no pick (this also closes the open general chooser).
        choose(activity, answers, "image/*");
        // Opening the image chooser answered the open general chooser with null as the third
        // callback.
        assertNull(answers.get(2));
        // A result intent with neither data nor clip data answers null as the fourth callback.
        activity.onActivityResult(4101, Activity.RESULT_OK, new Intent());
        assertEquals(4, answers.size());
        assertNull(answers.get(3));

        // On the staff page a pick is kept only while the page session it was opened in lasts.
        activity.staffMode = true;
        choose(activity, answers, "image/*");
        activity.onActivityResult(4101, Activity.RESULT_OK, picked);
        // Same session, so all three URIs are delivered.
        assertEquals(3, answers.get(4).length);
        choose(activity, answers, "image/*");
        // Resetting the session between opening and result makes the result stale, so the callback
        // receives null instead of the URIs.
        activity.deviceBinding.resetSession();
        activity.onActivityResult(4101, Activity.RESULT_OK, picked);
        assertNull(answers.get(5));
        // Restored so the remaining steps run on the normal path.
        activity.staffMode = false;

        // No picker on the phone: the page is answered and told.
        shadowOf(activity.getApplication()).checkActivities(true);
        choose(activity, answers, "image/*");
        // The failed start still answers the callback with null, and the page receives a notice
        // script.
        assertEquals(7, answers.size());
        assertNull(answers.get(6));
        assertTrue(lastScript(activity).contains("手机没有可用的图片选择器"));
    }

    /** The next activity started is the system's permission dialog asking for the camera with 4201, not a picker. */
    static void assertAsksForTheCamera(MainActivity activity) {
        // Consumes the dialog intent, so a following call checks a newer request.
        IntentForResult asked = nextForResult(activity);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.intent.getAction());
        assertEquals(4201, asked.requestCode);
        assertArrayEquals(CAMERA, asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
    }

    @Test
    public void imageChooserWithCaptureAsksForTheCameraThenTakesAPhoto() throws Exception {
        MainActivity activity = BehindReleaseCheck.start();
        List<Uri[]> answers = new ArrayList<>();
        // Capture on a request that is not only images keeps the general chooser.
        capture(activity, answers, "image/png", ".pdf");
        assertEquals(4103, nextForResult(activity).requestCode);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Without the camera held, capture first shows the system dialog with code 4201 and
        // returns true, keeping the callback open.
        assertTrue(capture(activity, answers, "image/*"));
        assertAsksForTheCamera(activity);
        // A denial answers the chooser with null instead of opening a picker, and the page
        // receives a notice script.
        permissionResult(activity, 4201, CAMERA, new int[] {-1});
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
        assertTrue(lastScript(activity).contains("未获得摄像头权限，仍可从相册选择图片"));

        // Granted in the dialog but not held: asked again.
        capture(activity, answers, "image/*");
        assertAsksForTheCamera(activity);
        permissionResult(activity, 4201, CAMERA, new int[] {0});
        assertAsksForTheCamera(activity);

        // Once the shadow application holds CAMERA, the same granted result leads on to the
        // capture intent with code 4102.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        permissionResult(activity, 4201, CAMERA, new int[] {0});
        IntentForResult capture = nextForResult(activity);
        assertEquals(4102, capture.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // Output goes to a content URI from the app's file provider under camera/, named avatar-
        // followed by digits and .jpg. The intent grants write access so the camera app can fill
        // it.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertTrue(output.toString(), output.toString().matches("content://com\\.jalvalia\\.mobile\\.files/camera/avatar-[0-9]+\\.jpg"));
        assertTrue((capture.intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        // The camera returns a null intent, so the handler answers with the output URI it created.
        // It then clears cameraOutputUri so a later result cannot reuse it.
        activity.onActivityResult(4102, Activity.RESULT_OK, null);
        assertEquals(3, answers.size());
        assertArrayEquals(new Uri[] {output}, answers.get(2));
        assertNull(activity.cameraOutputUri);
    }

    /**
     * Passes a fake page request for the origin to onPermissionRequest; the assertions read its
     * denied and granted fields.
     */
    static PageRequest ask(MainActivity activity, String origin, String... resources) {
        PageRequest request = new PageRequest(origin, resources.length == 0 ? VIDEO : resources);
        chrome(activity).onPermissionRequest(request);
        return request;
    }

    @Test
    public void pageCameraRequestsAreCheckedThenGrantedForVideoOnly() throws Exception {
        // The controller is kept so the test can later pause and stop the activity itself.
        ActivityController<MainActivity> controller = BehindReleaseCheck.controller();
        MainActivity activity = controller.get();
        String home = activity.localServer.localUrl();
        // Asking for audio along with video is refused as a whole, recorded as denied-request.
        assertTrue(ask(activity, home, VIDEO[0], PermissionRequest.RESOURCE_AUDIO_CAPTURE).denied);
        assertEquals("denied-request", activity.permissionState);
        // An origin other than the local server's is refused too.
        assertTrue(ask(activity, "https://other.example").denied);

        // A video-only request from the local origin, with the camera not held, waits on a system
        // request with code 4202.
        PageRequest video = ask(activity, home);
        assertEquals("waiting-android-permission", activity.permissionState);
        assertEquals(4202, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A second request while one is pending is denied outright and does not replace the
        // pending one.
        PageRequest second = ask(activity, home);
        assertTrue(second.denied);
        assertEquals("denied-overlap", activity.permissionState);
        // Cancelling the already denied second request leaves the first one pending.
        chrome(activity).onPermissionRequestCanceled(second);
        assertEquals(video, activity.pendingPermissionRequest);
        permissionResult(activity, 4202, CAMERA, new int[] {0});
        // Unlike the file chooser path, the granted result alone is enough here: the shadow does
        // not hold CAMERA, yet only the video resource is granted.
        assertArrayEquals(VIDEO, video.granted);
        assertEquals("granted-runtime", activity.permissionState);

        PageRequest refused = ask(activity, home);
        // A denied result denies the waiting page request, recorded as denied-runtime.
        permissionResult(activity, 4202, CAMERA, new int[] {-1});
        assertTrue(refused.denied);
        assertEquals("denied-runtime", activity.permissionState);
        // Cancelling the pending request clears pendingPermissionRequest and records cancelled.
        chrome(activity).onPermissionRequestCanceled(ask(activity, home));
        assertEquals("cancelled", activity.permissionState);
        assertNull(activity.pendingPermissionRequest);

        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        // With CAMERA already held, no dialog is needed and the grant is immediate, recorded as
        // granted-existing.
        assertArrayEquals(VIDEO, ask(activity, home).granted);
        assertEquals("granted-existing", activity.permissionState);
        // After pause and stop, even an allowed origin and resource are denied, recorded as
        // denied-background.
        controller.pause().stop();
        assertTrue(ask(activity, home).denied);
        assertEquals("denied-background", activity.permissionState);
    }

    @Test
    public void networkInfoPermissionIsAskedOnceAndAnnouncesOnline() throws Exception {
        MainActivity activity = BehindReleaseCheck.start();
        // The bridge is read from the WebView's JavaScript interfaces under the name the page
        // uses.
        JsBridge page = (JsBridge) shadowOf(activity.webView).getJavascriptInterface("JalvaliaAndroid");
        page.requestNetworkInfoPermission();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Nearby Wi-Fi and both location permissions are requested together with code 4203.
        assertEquals(4203, asked.requestCode);
        assertArrayEquals(new String[] {"android.permission.NEARBY_WIFI_DEVICES", Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION}, asked.requestedPermissions);
        // A second call while the first is unanswered starts no new request, so the last requested
        // permission is the same object.
        page.requestNetworkInfoPermission();
        assertEquals(asked, shadowOf(activity).getLastRequestedPermission());

        // The marker script lets the test see whether the result handler evaluated any script of
        // its own.
        activity.webView.evaluateJavascript("marker", null);
        // With everything denied the marker is still the last script, so nothing was announced.
        permissionResult(activity, 4203, asked.requestedPermissions, new int[] {-1, -1, -1});
        assertEquals("marker", lastScript(activity));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With fine location held in the shadow and granted in the result, the handler dispatches
        // a window online event.
        permissionResult(activity, 4203, asked.requestedPermissions, new int[] {-1, 0, 0});
        assertEquals("window.dispatchEvent(new Event('online'));", lastScript(activity));
    }

    static ConsoleMessage log(String text, String source) {
        return new ConsoleMessage(text, source, 1, ConsoleMessage.MessageLevel.LOG);
    }

    @Test
    public void consoleTimingLinesAndTheVideoPoster() throws Exception {
        MainActivity activity = BehindReleaseCheck.start();
        WebChromeClient chrome = chrome(activity);
        String home = activity.localServer.localUrl();
        // A startup timing line from the local server's origin is consumed, so the client returns
        // true.
        assertTrue(chrome.onConsoleMessage(log("[JalvaliaStartup] first-paint 412ms", home + "app.js")));
        // The same text from another origin is not handled.
        assertFalse(chrome.onConsoleMessage(log("[JalvaliaStartup] first-paint 412ms", "https://pos-vendor.example/app.js")));
        // A tagged line without the timing form of the first case is left alone as well.
        assertFalse(chrome.onConsoleMessage(log("[JalvaliaStartup] First paint", home + "app.js")));
        // The default video poster is one pixel whose colour value is 0: width times height is 1.
        Bitmap poster = chrome.getDefaultVideoPoster();
        assertEquals(1, poster.getWidth() * poster.getHeight());
        assertEquals(0, poster.getPixel(0, 0));
    }

    @Test
    public void downloadsGoToTheDownloadManagerWithThePageSession() throws Exception {
        MainActivity activity = BehindReleaseCheck.start();
        String home = activity.localServer.localUrl();
        // The shadow DownloadManager records enqueued requests so the test can inspect them.
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // A cookie for the local origin lets the test see it copied onto the download request.
        CookieManager.getInstance().setCookie(home, "sid=abc");
        android.webkit.DownloadListener listener = shadowOf(activity.webView).getDownloadListener();
        // A local download is enqueued with its title taken from the Content-Disposition filename,
        // the given MIME type, and the cookie and user agent as headers. The page then receives a
        // started-download notice.
        listener.onDownloadStart(home + "exports/products.csv", "JalvaliaAndroid/1.32.48", "attachment; filename=\"products.csv\"",
            "text/csv", 12);
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(Uri.parse(home + "exports/products.csv"), request.getUri());
        assertEquals("products.csv", request.getTitle().toString());
        assertEquals("text/csv", request.getMimeType().toString());
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "sid=abc")));
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "JalvaliaAndroid/1.32.48")));
        assertTrue(lastScript(activity).contains("文件已开始下载"));

        // Links outside the app's origins open in another app.
        listener.onDownloadStart("https://other.example/a.pdf", "ua", null, "application/pdf", 1);
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://other.example/a.pdf", out.getDataString());

        // The installer link is an update check, never a download (a check is already running here,
        // so nothing goes out).
        activity.updateCheckStarted = true;
        listener.onDownloadStart("https://pos-vendor.example/api/mobile-app/android", "ua", null,
            "application/vnd.android.package-archive", 1);
        // The count stays at the first download and no activity was started.
        assertEquals(1, downloads.getRequestCount());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The staff page's cookies live in its own WebView profile, which this WebView cannot give.
        activity.staffMode = true;
        listener.onDownloadStart(home + "exports/staff.csv", "ua", null, "text/csv", 1);
        assertEquals(1, downloads.getRequestCount());
        assertTrue(lastScript(activity).contains("无法开始下载，请稍后重试"));
    }
}
