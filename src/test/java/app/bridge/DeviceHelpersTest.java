/*
 * Robolectric tests that call bridge methods on the page's JavaScript interface directly. They
 * check the effects through shadows of the content resolver, text-to-speech engine, alert dialogs,
 * started intents and vibrator. Results meant for the page are read as the last evaluated script,
 * after idling the main looper so that posted work has run. Gallery export runs on an executor, so
 * those checks poll until the expected completion script appears.
 */
package app.bridge;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.net.*;
import android.os.*;
import android.speech.tts.*;
import com.jalvalia.mobile.*;
import java.awt.image.*;
import java.io.*;
import java.util.*;
import java.util.concurrent.*;
import javax.imageio.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.shadows.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.*;

/** Small device jobs the page calls through JalvaliaAndroid: gallery export, speech, vibration, tap sounds. */
@RunWith(RobolectricTestRunner.class)
public class DeviceHelpersTest {
  MainActivity activity;
  JsBridge page;

  /**
   * Each test gets a fresh activity and the bridge registered under the page's interface name.
   */
  @Before public void setUp() throws Exception {
    activity = BehindReleaseCheck.start();
    page = (JsBridge) shadowOf(activity.webView).getJavascriptInterface("JalvaliaAndroid");
  }

  String lastScript() {
    // Idling first runs work posted to the main thread, such as script evaluation queued from the
    // export worker, before reading.
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(activity.webView).getLastEvaluatedJavascript();
  }

  /** Waits (bounded) for the export worker's result to reach the page. */
  void awaitExported(String id, String status, String error) throws InterruptedException {
    String expected = exported(id, status, error);
    // Polls every 10 ms for up to 10 s; if time runs out, the final assertion reports the
    // mismatch.
    for (long end = System.currentTimeMillis() + 10000; !expected.equals(lastScript()) && System.currentTimeMillis() < end; ) Thread.sleep(10);
    assertEquals(expected, lastScript());
  }

  static String exported(String id, String status, String error) {
    // Builds the exact completion script expected; id, status and error are pasted in unescaped,
    // so callers must pass values without quotes.
    return "window.JalvaliaCalculatorExport&&window.JalvaliaCalculatorExport.complete({\"id\":\"" + id + "\",\"status\":\"" + status + "\",\"error\":\"" + error + "\"});";
  }

  static byte[] jpeg() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // A real 40×30 JPEG encoded by ImageIO, so a byte-for-byte comparison with what reaches the
    // gallery is meaningful.
    ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", out);
    return out.toByteArray();
  }

  @Test public void calculatorJpegGoesToTheGalleryAndCanBeCancelled() throws Exception {
    byte[] image = jpeg();
    String data = Base64.getEncoder().encodeToString(image);
    ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
    ByteArrayOutputStream gallery = new ByteArrayOutputStream();
    // Bytes written to this media URI land in gallery, so the test can compare them.
    resolver.registerOutputStream(Uri.parse("content://media/external/images/media/1"), gallery);
    // The name "../Cuenta.JPG" comes back as _Cuenta, a dash, eight hex digits and .jpeg, so
    // neither the path part nor the original extension reaches the display name.
    page.saveCalculatorJpegToGallery(data, "../Cuenta.JPG", "calc-1", 1_700_000_000_000L);
    awaitExported("calc-1", "saved", "");
    assertArrayEquals(image, gallery.toByteArray());
    ContentValues row = resolver.getInsertStatements().get(0).getContentValues();
    assertTrue(row.getAsString("_display_name"), row.getAsString("_display_name").matches("_Cuenta-[0-9a-f]{8}\\.jpeg"));
    assertEquals("Pictures/Jalvalia", row.getAsString("relative_path"));
    assertEquals(Long.valueOf(1_700_000_000_000L), row.getAsLong("datetaken"));
    // Saving ends with an update that sets is_pending to 0.
    assertEquals(Integer.valueOf(0), resolver.getUpdateStatements().get(0).getContentValues().getAsInteger("is_pending"));

    // The id other-1 is rejected synchronously, so the script is checked without polling.
    page.saveCalculatorJpegToGallery(data, "x", "other-1", 0);
    assertEquals(exported("other-1", "error", "保存请求无效，请重新导出"), lastScript());
    // This payload passes the immediate checks but ends in the worker's save error.
    page.saveCalculatorJpegToGallery("bm90IGEganBlZw==", "x", "calc-2", 0);
    awaitExported("calc-2", "error", "保存失败，请检查手机剩余空间和相册权限后重试");

    // While one export waits, another is refused; cancelling the waiting one ends it as cancelled.
    CountDownLatch hold = new CountDownLatch(1);
    ((ExecutorService) activity.imageExporter.executor).execute(() -> {
      try { hold.await(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
    });
    // The latch task queued on the exporter's executor keeps calc-3 from running, so calc-4
    // arrives while calc-3 is still waiting.
    try {
      page.saveCalculatorJpegToGallery(data, "y", "calc-3", 0);
      page.saveCalculatorJpegToGallery(data, "z", "calc-4", 0);
      assertEquals(exported("calc-4", "error", "正在保存上一张图片，请稍候"), lastScript());
      page.cancelCalculatorJpeg("calc-3");
    } finally {
      // Released in finally so the executor is freed even if an assertion fails.
      hold.countDown();
    }
    awaitExported("calc-3", "cancelled", "");
    // Only the first export inserted a row; the failed calc-2 and the cancelled calc-3 added none.
    assertEquals(1, resolver.getInsertStatements().size());
  }

  @Test public void receiptSpeechQueuesSpeaksAndStops() throws Exception {
    // Only es-AR is marked as available in the shadow engine.
    ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("es-AR"));
    // Empty text, lang fr-FR and rate 2.5 each return false without queueing; rate 1.5 is accepted
    // below.
    assertFalse(page.speakMPReceipt("{\"text\":\"\"}"));
    assertFalse(page.speakMPReceipt("{\"text\":\"Hola\",\"lang\":\"fr-FR\"}"));
    assertFalse(page.speakMPReceipt("{\"text\":\"Hola\",\"rate\":2.5}"));
    assertTrue(page.speakMPReceipt("{\"text\":\"Recibiste 1500 pesos\",\"rate\":1.5}"));
    // zh-CN is queued even though the engine has no data for it; the gap shows only when that
    // entry's turn comes.
    assertTrue(page.speakMPReceipt("{\"text\":\"收到 20 元\",\"lang\":\"zh-CN\"}"));
    ReceiptSpeaker speaker = activity.receiptSpeaker;
    ShadowTextToSpeech engine = shadowOf(speaker.tts);
    // Nothing is spoken until the engine reports a successful init.
    assertNull(engine.getLastSpokenText());
    engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Recibiste 1500 pesos", engine.getSpokenTextList().get(0));
    // The next entry's language has no voice data: the queue is dropped and the page is told.
    assertEquals(1, engine.getSpokenTextList().size());
    assertTrue(lastScript(), lastScript().contains("缺少所选语言的语音包，请在手机系统语音设置中安装"));

    // Stopping shuts the engine down, marks the speaker released and clears
    // activity.receiptSpeaker.
    page.stopMPReceiptSpeech();
    assertNull(activity.receiptSpeaker);
    assertTrue(engine.isShutdown());
    assertTrue(speaker.released);
  }

  @Test public void spanishVoicePackOpensTheInstallerOrSettings() throws Exception {
    page.installSpanishVoicePack();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("西班牙语语音包", shadowOf(dialog).getTitle().toString());
    // With no installer activity registered, the positive button opens the general settings
    // screen.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("android.settings.SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

    ResolveInfo installer = new ResolveInfo();
    installer.activityInfo = new ActivityInfo();
    installer.activityInfo.packageName = "com.example.tts";
    installer.activityInfo.name = "com.example.tts.Install";
    // Once an activity resolves the install-data intent, the same button starts that intent
    // instead.
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent("android.speech.tts.engine.INSTALL_TTS_DATA"), installer);
    page.installSpanishVoicePack();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("android.speech.tts.engine.INSTALL_TTS_DATA", shadowOf(activity).getNextStartedActivity().getAction());
  }

  @Test public void vibrateScalesWithStrength() {
    Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
    // Strength 100 gives 30 ms, and a negative strength still vibrates, for 8 ms.
    assertTrue(page.vibrate(100));
    assertEquals(30, shadowOf(vibrator).getMilliseconds());
    assertTrue(page.vibrate(-5));
    assertEquals(8, shadowOf(vibrator).getMilliseconds());
    // Without a vibrator the call returns false.
    shadowOf(vibrator).setHasVibrator(false);
    assertFalse(page.vibrate(50));
  }
}
