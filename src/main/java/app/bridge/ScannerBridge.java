/*
 * Serves two roles chosen by constructor, with the Object fields cast per role. Built with an
 * Activity, it exports base64 JPEGs to the gallery: executor is a single-thread pool,
 * pendingImages maps request ids to tickets, and activeSession parks a ticket awaiting storage
 * permission. Built with a Context, it binds a scanner service: executor holds the connection,
 * pendingImages the service and activeSession a QrSettingVerifier. Calling a method of the other
 * role fails with ClassCastException.
 */
package app.bridge;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Base64;

import app.boundary.PrinterService;

import com.jalvalia.mobile.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ScannerBridge {
  public static final Object lock = new Object();
  public final Context context;
  public final Object host; // handler or activity
  public Object executor;
  public Object pendingImages;
  public Object activeSession;
  public boolean saving;

  public ScannerBridge(Activity activity, EmployeeEntryBridge host) {
    context = activity;
    this.host = host;
    executor = Executors.newSingleThreadExecutor();
    pendingImages = new ConcurrentHashMap<String, RequestTicket>();
  }

  public ScannerBridge(Context context) {
    this.context = context;
    // In the scanner role executor, pendingImages and activeSession start null and are filled only
    // by binding.
    this.host = new Handler(Looper.getMainLooper());
  }

  /**
   * release runs first so at most one connection exists. The connection is stored before
   * bindService so release can unbind it; a false result or exception clears it and reports
   * through callback.fail.
   */
  public void bindScanner(final SessionGuard callback) {
    release();
    final ScannerServiceConnection connection = new ScannerServiceConnection(this, callback);
    executor = connection;
    final Intent intent = new Intent("com.sunmi.scanner.IScanInterface").setComponent(
      new ComponentName(
        "com.sunmi.scanner",
        "com.sunmi.scanner.service.ScannerService"
      )
    );
    try {
      boolean bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
      if (!bound) {
        executor = null;
        callback.fail("此设备不支持商米物理扫码服务");
      }
    } catch (RuntimeException e) {
      executor = null;
      callback.fail("无法连接商米扫码服务");
    }
  }

  public void initScanner(GuardedCallback callback, PrinterService service, boolean armed) {
    ScanDataCallbackStub dataCallback = new ScanDataCallbackStub(this, armed, callback);
    try {
      // A service that is no longer the current one is rejected by throwing into the shared catch,
      // so a stale callback cannot start scanning.
      if (pendingImages != service) {
        throw new RemoteException();
      }
      service.sendCommand(17, dataCallback);
      service.sendCommand(2, null);
    } catch (Exception e) {
      callback.deliver("商米扫码启动失败，请重新按扫码键");
    }
  }

  /**
   * The two-argument remove deletes the entry only if it still maps to this ticket; the result is
   * posted to the UI thread.
   */
  public void finishExport(RequestTicket ticket, String status, String message) {
    ((ConcurrentHashMap) pendingImages).remove(ticket.requestId, ticket);
    ((Activity) context).runOnUiThread(new WorkerTask(this, ticket, status, message, 0));
  }

  /**
   * Checks run in order: a saving flag, the id pattern (e.g. "calc-1a" passes, "calc_1" fails), a
   * duplicate id ignored silently, another export in progress, then size.
   */
  public void exportImage(String data, String subject, String requestId, long pageVersion) {
    if (saving) return;
    EmployeeEntryBridge host = (EmployeeEntryBridge) this.host;
    if (
      requestId == null || !requestId.matches("calc-[A-Za-z0-9-]{1,120}")
    ) {
      MainActivity.notifyExportComplete(
        host.activity,
        requestId,
        "error",
        "保存请求无效，请重新导出"
      );
      return;
    }
    ConcurrentHashMap images = (ConcurrentHashMap) pendingImages;
    if (images.containsKey(requestId)) return;
    if (!images.isEmpty()) {
      MainActivity.notifyExportComplete(
        host.activity,
        requestId,
        "error",
        "正在保存上一张图片，请稍候"
      );
      return;
    }
    // The limit counts base64 characters: 16 × 1024 × 1024 = 16,777,216.
    if (data == null || data.length() > 16 * 1024 * 1024) {
      MainActivity.notifyExportComplete(
        host.activity,
        requestId,
        "error",
        "图片过大，请分成多页导出"
      );
      return;
    }
    // Path-reserved and control characters become underscores, leading dots are dropped, and a
    // .jpg or .jpeg suffix is stripped in any case. E.g. "a/b.JPG" becomes "a_b", and "..."
    // becomes empty and falls back to the default.
    String title = subject == null ? "示例计算" : subject.replaceAll(
      "[\\\\/:*?\"<>|\\p{Cntrl}]",
      "_"
    ).replaceAll("^\\.+", "");
    title = title.replaceFirst("(?i)\\.jpe?g$", "");
    if (title.isEmpty()) title = "示例计算";
    if (title.length() > 100) title = title.substring(0, 100);
    // Eight hex characters of a random UUID keep repeated titles from colliding.
    String fileName = title + "-" + UUID.randomUUID().toString().substring(0, 8) + ".jpeg";
    RequestTicket ticket = new RequestTicket(data, fileName, requestId, pageVersion);
    // The ticket enters the map before the permission check, so other exports stay blocked while
    // the request is pending.
    images.put(requestId, ticket);
    // Below API 29, writing shared storage needs WRITE_EXTERNAL_STORAGE; request code 7293
    // identifies this request in the activity's permission result.
    if (Build.VERSION.SDK_INT < 29) {
      Activity activity = (Activity) context;
      if (
        activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
      ) {
        activeSession = ticket;
        activity.requestPermissions(
          new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
          7293
        );
        return;
      }
    }
    ((ExecutorService) executor).execute(new TaskDispatcher(this, ticket, 1));
  }

  /**
   * Needs a bound service. With a verifier, the session number is bumped and a saved QR value is
   * applied and checked, or the current setting is queried. Every failure goes to reportFailure
   * with that session. Without a verifier, scanning starts directly.
   */
  public void startScan(final GuardedCallback callback) {
    final PrinterService service = (PrinterService) pendingImages;
    if (service == null) throw new IllegalStateException("scanner unavailable");
    final QrSettingVerifier verifier = (QrSettingVerifier) activeSession;
    if (verifier != null) {
      final boolean armed = saving;
      final CallbackTask activate = new CallbackTask(this, service, callback, 3);
      final ForwardingConsumer finish = new ForwardingConsumer(callback, 3);
      SharedPreferences prefs = verifier.prefs.preferences;
      long session = ++verifier.generation;
      verifier.armed = true;
      Integer saved;
      try {
        // The contains check makes an absent key yield null rather than the -1 default; getInt
        // throws ClassCastException for a non-int entry, caught below.
        saved = prefs.contains("original-qr") ? Integer.valueOf(prefs.getInt("original-qr", -1)) : null;
      } catch (RuntimeException e) {
        verifier.reportFailure(session, finish);
        return;
      }
      PrinterService settings = verifier.service;
      try {
        if (saved != null) {
          String revision = prefs.getString("snapshot-revision", "legacy");
          if (!QrSettingVerifier.isValidQrValue(saved)) {
            verifier.reportFailure(session, finish);
            return;
          }
          try {
            ((PrinterService) settings.target).setQrPolicy(saved);
          } catch (RemoteException e) {
            // Wrapping lets the outer RuntimeException catch route this failure to reportFailure.
            throw new IllegalStateException(e);
          }
          settings.scheduleQuery(new SavedQrSettingTask(verifier, session, saved, revision, finish, armed, activate));
          return;
        }
        settings.scheduleQuery(new PrintSetupCallback(verifier, session, armed ? 1 : 0, activate, finish));
        return;
      } catch (RuntimeException e) {
        verifier.reportFailure(session, finish);
      }
      return;
    }
    initScanner(callback, service, false);
  }

  /**
   * Fields are cleared before the stop commands and unbind, so initScanner's identity check
   * rejects the old service, and a second call finds nulls and does nothing.
   */
  public void release() {
    final QrSettingVerifier verifier = (QrSettingVerifier) activeSession;
    if (verifier != null) {
      verifier.reloadSetting();
      activeSession = null;
    }
    PrinterService service = (PrinterService) pendingImages;
    pendingImages = null;
    final ScannerServiceConnection connection = (ScannerServiceConnection) executor;
    executor = null;
    if (service != null) {
      try { service.sendCommand(3, null); } catch (Exception ignored) {}
      try { service.sendCommand(18, null); } catch (Exception ignored) {}
    }
    if (connection != null) {
      try { context.unbindService(connection); } catch (RuntimeException ignored) {}
    }
  }

  public static byte[] decodeJpegBase64(String base64) throws IOException {
    if (base64 == null || base64.length() > 16 * 1024 * 1024) throw new IOException("图片过大");
    byte[] bytes;
    try {
      bytes = Base64.decode(base64, Base64.DEFAULT);
    } catch (IllegalArgumentException e) {
      throw new IOException("图片格式错误", e);
    }
    // Decoded data must be 4 bytes to 12 MiB and start with the JPEG start marker FF D8 and end
    // with the end marker FF D9.
    if (bytes.length < 4 || bytes.length > 12 * 1024 * 1024 ||
      (bytes[0] & 0xff) != 0xff || (bytes[1] & 0xff) != 0xd8 ||
      (bytes[bytes.length - 2] & 0xff) != 0xff ||
      (bytes[bytes.length - 1] & 0xff) != 0xd9) {
      throw new IOException("JPEG不完整");
    }
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Only the header is read and no pixels are allocated; on a decode failure outWidth is -1,
    // rejected below.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeStream(new ByteArrayInputStream(bytes), null, options);
    if (
      !"image/jpeg".equals(options.outMimeType) ||
      options.outWidth < 1 || options.outHeight < 1 ||
      (long) options.outWidth * options.outHeight > 32_000_000L
    ) throw new IOException("图片尺寸无效");
    return bytes;
  }

  public static void writeImage(
    MediaStoreOutput output,
    byte[] bytes,
    AtomicBoolean completed
  ) throws IOException {
    // completed is checked before opening, before each 64 KiB chunk and after flushing, so
    // cancellation stops mid-write. E.g. 150,000 bytes are written as 65,536, 65,536 and 18,928.
    ContentResolver resolver = output.contentResolver;
    try {
      if (completed.get()) throw new IOException("cancelled");
      try (OutputStream stream = output.open()) {
        if (stream == null) throw new IOException("无法创建相册文件");
        for (int offset = 0; offset < bytes.length; offset += 65536) {
          if (completed.get()) throw new IOException("cancelled");
          stream.write(bytes, offset, Math.min(65536, bytes.length - offset));
        }
        stream.flush();
      }
      if (completed.get()) throw new IOException("cancelled");
      // On API 29 and later, clearing IS_PENDING publishes the item, and an update touching no row
      // counts as failure.
      if (Build.VERSION.SDK_INT >= 29) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.IS_PENDING, 0);
        if (resolver.update(output.uri, values, null, null) < 1) {
          throw new IOException("相册未完成保存");
        }
      }
    } catch (Throwable t) {
      if (output.uri != null) {
        try { resolver.delete(output.uri, null, null); } catch (Exception ignored) {}
      }
      if (output.file != null && output.file.exists()) output.file.delete();
      throw t;
    }
  }
}
