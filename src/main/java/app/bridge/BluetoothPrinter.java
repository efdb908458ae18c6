/*
 * Wraps one Bluetooth device as a BleLink: it opens an RFCOMM socket, streams byte payloads over
 * it, and shuts itself down when the device drops. The constructor registers an ACL-disconnect
 * receiver and hands the blocking connect to the given executor. That attempt reports through
 * ConnectListener run on success or onError on a caught failure. write rejects a socket that is
 * not connected, so callers must wait for run. encodePage turns a LabelJob into printer bytes,
 * either through BackupSupport or, when sunmiBuiltin is set, as its own raster cropped to a
 * 384-dot head band. The broadcast receiver and callers share close, whose cleanup runs once.
 */
package app.bridge;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public final class BluetoothPrinter implements BleLink {

  public final Context context;
  public final BluetoothDevice device;
  public final BluetoothSocket socket;
  public final ConnectListener callback;
  public final boolean sunmiBuiltin;
  /**
   * The system delivers every ACL disconnect to this receiver, not just this device's, so it
   * compares the reported device with this one and closes only on a match.
   */
  public final BroadcastReceiver disconnectReceiver =
      new BroadcastReceiver() {
        @Override public void onReceive(Context ignored,
            Intent intent) {
          BluetoothDevice lost =
              intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
          if (device.equals(lost)) close();
        }
      };
  /**
   * Tracks whether unregistering is still owed; close clears it before unregistering so the
   * receiver is removed at most once.
   */
  public boolean receiverRegistered;
  /**
   * Volatile because close may run on the broadcast thread while write loops on another thread,
   * and write checks this before each chunk.
   */
  public volatile boolean closed;

  public BluetoothPrinter(Context appContext,
      BluetoothDevice targetDevice, Executor executor,
      ConnectListener listener) throws IOException {
    context = appContext;
    device = targetDevice;
    callback = listener;
    sunmiBuiltin = BackupSupport.isInnerPrinter(device.getName(),
        device.getAddress(), device.getBondState() == BluetoothDevice.BOND_BONDED);
    socket = device.createRfcommSocketToServiceRecord(
        UUID.fromString(""));
    IntentFilter disconnected =
        new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    // The flags overload of registerReceiver exists from API 33; older releases use the
    // two-argument form.
    if (Build.VERSION.SDK_INT >= 33) {
      appContext.registerReceiver(disconnectReceiver, disconnected,
          Context.RECEIVER_EXPORTED);
    } else {
      appContext.registerReceiver(disconnectReceiver, disconnected);
    }
    receiverRegistered = true;
    // Connecting blocks, so it runs on the executor and the constructor returns before the link is
    // usable.
    executor.execute(new Runnable() {
      @Override public void run() { connect(); }
    });
  }

  /**
   * Maps a permission failure and an I/O failure to two different user messages; on success run is
   * called instead of onError.
   */
  private void connect() {
    String error = null;
    try {
      socket.connect();
    } catch (SecurityException exception) {
      error = "蓝牙权限被拒绝，请重新授权附近设备权限";
    } catch (IOException exception) {
      error = "蓝牙打印机连接失败，请确认已配对并开机";
    }
    if (error == null) callback.run();
    else callback.onError(error);
  }

  /**
   * Sends data in chunks of at most 4096 bytes, calling request.execute before each chunk and once
   * after the last, then flushes. Every failure becomes a SettingsException whose flag says
   * whether bytes may already have reached the printer: false before the first chunk, true after
   * it and for a failed flush. Example: 10000 bytes go out as 4096, 4096 and 1808.
   */
  @Override public JSONObject write(byte[] data, BluetoothRequest request) {
    // Checked exceptions such as JSONException are rethrown unchanged.
    try {
      if (closed || !socket.isConnected()) {
        throw new SettingsException("", false);
      }
      OutputStream output;
      boolean maybeDelivered = false;
      try { output = socket.getOutputStream(); }
      catch (Exception ex) { throw new SettingsException(
          "无法打开蓝牙输出通道", false); }
      try {
        for (int offset = 0; offset < data.length;) {
          request.execute();
          // Set before the write so that an exception thrown inside write still counts as possibly
          // delivered.
          maybeDelivered = true;
          int length = Math.min(4096, data.length - offset);
          if (closed) throw new IOException("");
          output.write(data, offset, length);
          offset += length;
        }
        request.execute();
      } catch (Exception ex) {
        throw new SettingsException(ex.getMessage() == null
            ? "蓝牙输出中断，请核对纸张" : ex.getMessage(), maybeDelivered);
      }
      try { output.flush(); }
      catch (Exception ex) {
        throw new SettingsException("蓝牙结果不确定，请核对纸张", true);
      }
      // Reports the transport and the byte count, and always asks the caller to confirm the result
      // on paper.
      JSONObject result = new JSONObject()
          .put("transport", "classic_spp")
          .put("bytes_sent", data.length)
          .put("requires_paper_confirmation", true);
      if (sunmiBuiltin) {
        result.put("driver",
                "sunmi_builtin_58")
            .put("physical_protocol", "")
            .put("roll_width_mm", 58)
            .put("head_width_dots", 384);
      }
      return result;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Other devices get the whole decoded PNG passed to BackupSupport.buildLabelPrintData. The
   * sunmiBuiltin path accepts only 203 DPI portrait continuous paper that is at most 384 dots
   * wide, or exactly 464 dots wide on 58 mm paper, and then builds its own raster.
   */
  public byte[] encodePage(LabelJob page) throws IOException, JSONException {
    if (!sunmiBuiltin) {
      return BackupSupport.buildLabelPrintData(page.profile,
          page.widthDots, page.heightDots, page.dpi, page.copies,
          BackupSupport.decodeMonochromePng(page.pngBytes,
              page.widthDots, page.heightDots));
    }
    byte[] rgba = BackupSupport.decodeMonochromePng(page.pngBytes,
        page.widthDots, page.heightDots);
    JSONObject paper = page.profile.getJSONObject("paper");
    if (page.dpi != 203
        || (page.widthDots > 384 && !(page.widthDots == 464
            && paper.optDouble("width_mm") == 58))
        || !"portrait".equals(paper.optString("orientation"))
        || !"continuous".equals(paper.optString("detection"))) {
      throw new IllegalArgumentException(
          "商米内置打印请使用58毫米连续纸、有效宽度不超过48毫米、203 DPI和纵向模板");
    }
    // The output is discarded; the builtin path encodes its own raster below.
    BackupSupport.buildLabelPrintData(page.profile,
        page.widthDots, page.heightDots, page.dpi, page.copies, rgba);
    // rgba holds widthBytes bytes per row at one bit per dot, with a set bit meaning white; the
    // 255 checks and the ~ inversions below rely on that.
    int widthBytes = (page.widthDots + 7) / 8;
    int headBytes = Math.min(page.widthDots, 384);
    headBytes = (headBytes + 7) / 8;
    // Example: 380 dots gives 48 head bytes and 4 padding bits, so the low 4 bits of each row's
    // last byte are masked off; 384 dots gives 48 bytes and no padding.
    int alignmentPadding = headBytes * 8
        - Math.min(page.widthDots, 384);
    // Byte offset of the centered head band: for 464 dots, (464 - 384) / 16 = 5 bytes, which trims
    // 40 dots from each side.
    int headOffset = ((page.widthDots - Math.min(page.widthDots, 384))
        / 16);
    if (page.widthDots > 384) {
      // Everything outside the centered head band must be blank.
      for (int row = 0; row < page.heightDots; row += 1) {
        for (int column = 0; column < widthBytes; column += 1) {
          if ((column < headOffset || column >= headOffset + headBytes)
              && (rgba[row * widthBytes + column] & 255) != 255) {
            throw new IllegalArgumentException("");
          }
        }
      }
    }
    // Finds the first and last rows with any black dot inside the head band, so blank rows at the
    // top and bottom can be cropped.
    int printTop = -1;
    int printBottom = -1;
    for (int row = 0; row < page.heightDots; row += 1) {
      for (int column = 0; column < headBytes; column += 1) {
        int black = (~rgba[row * widthBytes + headOffset + column]) & 255;
        if (alignmentPadding > 0 && column == headBytes - 1) {
          black &= 255 << alignmentPadding;
        }
        if (black != 0) {
          if (printTop < 0) printTop = row;
          printBottom = row;
          break;
        }
      }
    }
    boolean hasInk = printTop >= 0;
    // A page with no ink keeps every row and gets no feed.
    if (!hasInk) { printTop = 0; printBottom = page.heightDots - 1; }
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    // Only the first copy is cropped at the top and only the last at the bottom, so blank space
    // between copies stays. The first copy of an inked page is preceded by 4 zero rows. Example: 3
    // copies of a 200-row page inked on rows 10 to 150 send rows 10..199 plus the feed, then
    // 0..199, then 0..150.
    for (int copy = 0; copy < page.copies; copy += 1) {
      int cropTop = copy == 0 ? printTop : 0;
      int cropBottom = copy == page.copies - 1
          ? printBottom + 1 : page.heightDots;
      int feed = copy == 0 && hasInk ? 4 : 0;
      int printedRows = cropBottom - cropTop + feed;
      data.write(new byte[]{});
      if (copy == 0) data.write(new byte[]{});
      byte rowBytes = (byte) headBytes;
      byte rowCount = (byte) printedRows;
      data.write(new byte[]{});
      for (int index = 0; index < feed * headBytes; index += 1) {
        data.write(0);
      }
      for (int row = cropTop; row < cropBottom; row += 1) {
        for (int column = 0; column < headBytes; column += 1) {
          int value = (~rgba[row * widthBytes + headOffset + column]) & 255;
          if (alignmentPadding > 0 && column == headBytes - 1) {
            value &= 255 << alignmentPadding;
          }
          data.write(value);
        }
      }
    }
    data.write(new byte[]{});
    return data.toByteArray();
  }

  /**
   * Synchronized together with the closed check, so a broadcast and a caller racing to close do
   * the cleanup only once; errors during cleanup are ignored.
   */
  @Override public synchronized void close() {
    if (closed) return;
    closed = true;
    try { socket.close(); } catch (Exception ignored) { }
    if (receiverRegistered) {
      receiverRegistered = false;
      try { context.unregisterReceiver(disconnectReceiver); }
      catch (Exception ignored) { }
    }
  }

  /**
   * The cast to T is unchecked and erased, so any Throwable leaves unchanged even though the
   * compiler sees a RuntimeException return type.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
