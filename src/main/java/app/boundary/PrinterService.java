/*
 * Turns a validated label-print request into a stored local record plus a printer dispatch, packs
 * a bitmap into one-bit rows, and drives a scanner service through raw Binder transactions. The
 * two Object fields hold different types depending on which constructor built the instance. Each
 * method casts them to the role it needs: a RequestDispatcher and a LocalPosDatabase for printing,
 * an IBinder for scanner calls, or a ScannerServiceConnection and another PrinterService for
 * scheduling a query. Every path through validateAndPrint returns through toSubmitResponse, so no
 * reply ever claims the label was physically printed.
 */
package app.boundary;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import app.bridge.BackupSupport;
import app.bridge.HandlerConsumer;
import app.bridge.LabelJob;
import app.bridge.LinkInfo;
import app.bridge.LocalPosDatabase;
import app.bridge.PageStateCheck;
import app.bridge.PrinterConfig;
import app.bridge.RequestDispatcher;
import app.bridge.ReleaseVerifier;
import app.bridge.ScanDataCallbackStub;
import app.bridge.ScannerCallbackStub;
import app.bridge.ScannerServiceConnection;
import app.bridge.SettingsException;
import app.bridge.TaskDispatcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.function.Consumer;

import org.chromium.support_lib_boundary.ProfileStoreBoundaryInterface;
import org.json.JSONException;
import org.json.JSONObject;

public final class PrinterService {
    public static PrinterService instance;
    public final Object output;
    public final Object target;

    /**
     * Maps a stored receipt's outcome to a client status. "accepted" gives SUBMITTED_TO_OS and
     * "failed_before_send" gives FAILED_BEFORE_SUBMIT. Anything else, including "uncertain" or a
     * missing outcome, gives DELIVERY_UNCERTAIN. The receipt must carry local_id, otherwise
     * getString throws JSONException.
     */
    public static JSONObject toSubmitResponse(JSONObject receipt) throws JSONException {
        String status;
        String outcome = receipt.optString("outcome");
        if ("accepted".equals(outcome)) {
            status = "SUBMITTED_TO_OS";
        } else if ("failed_before_send".equals(outcome)) {
            status = "FAILED_BEFORE_SUBMIT";
        } else {
            status = "DELIVERY_UNCERTAIN";
        }
        // Sync is always reported as pending and physical output as unconfirmed, whatever the
        // outcome.
        return new JSONObject().put("local_id", receipt.getString("local_id")).put("status", status).put("save_state", receipt.optString("save_state")).put("result_sync_pending", true).put("physical_output_confirmed", false);
    }

    /**
     * Packs a 384-pixel-wide strip of target, starting at column 40, into 48 bytes per row, most
     * significant bit first. A set bit means white. The bitmap must be at least 424 pixels wide,
     * otherwise getPixels throws.
     */
    public byte[] toPackedBits() {
        Bitmap bitmap = (Bitmap) target;
        byte[] packed = new byte[(48 * bitmap.getHeight())];
        // Every bit starts as 1 (white), so only dark pixels need to be changed.
        Arrays.fill(packed, (byte) -1);
        int[] pixels = new int[384];
        for (int index = 0; index < ((Bitmap) target).getHeight(); index++) {
            ((Bitmap) target).getPixels(pixels, 0, 384, 40, index, 384, 1);
            for (int x = 0; x < 384; x++) {
                // A pixel counts as dark when its red channel is below 128; the green and blue
                // channels are ignored.
                if (Color.red(pixels[x]) < 128) {
                    int current = packed[(x / 8) + (index * 48)];
                    // Clears this pixel's bit. For x = 10 in row 2, the byte is 1 + 96 = 97 and
                    // the mask is 128 >> 2 = 0x20.
                    packed[(x / 8) + (index * 48)] = (byte) (~(128 >> (x % 8)) & current);
                }
            }
        }
        return packed;
    }

    /**
     * Generic constructor: the caller decides which roles target and output play.
     */
    public PrinterService(Object target, Object output) {
        this.target = target;
        this.output = output;
    }

    /**
     * Pairs a profile store, kept as target, with a new empty map as output.
     */
    public PrinterService(ProfileStoreBoundaryInterface profileStoreBoundaryInterface) {
        output = new HashMap();
        target = profileStoreBoundaryInterface;
    }

    /**
     * Shape used by scheduleQuery: output is the scanner connection, and target is the
     * PrinterService whose binder performs the query.
     */
    public PrinterService(ScannerServiceConnection connection, PrinterService printerService) {
        output = connection;
        target = printerService;
    }

    /**
     * The output field is the string sent for codes 17 and 18. Only codes 4, 17 and 18 read an int
     * reply, and for 17 and 18 a negative reply throws.
     */
    public int sendCommand(int code, ScanDataCallbackStub dataCallback) throws RemoteException {
        // Both parcels come from the shared pool and are recycled in the finally block, even when
        // the call throws.
        Parcel sending = Parcel.obtain();
        Parcel receiving = Parcel.obtain();
        try {
            sending.writeInterfaceToken("com.sunmi.scanner.IScanInterface");
            // Code 17 writes the string and then the data callback binder. Code 18 writes only the
            // string. Every other code sends just the interface token.
            if (code == 17 || code == 18) {
                sending.writeString((String) this.output);
            }
            if (code == 17) {
                sending.writeStrongBinder(dataCallback);
            }
            // A false return means the remote side did not handle this code, which is reported as
            // an unsupported interface.
            if (!((IBinder) target).transact(code, sending, receiving, 0)) {
                throw new RemoteException("unsupported scanner interface");
            }
            // Rethrows any exception the remote side wrote into the reply before any result is
            // read.
            receiving.readException();
            int result = 0;
            if (code == 4 || code == 17 || code == 18) {
                result = receiving.readInt();
            }
            if (code != 17 && code != 18) {
                return result;
            }
            if (result >= 0) {
                return result;
            }
            throw new RemoteException("scanner registration rejected");
        } finally {
            sending.recycle();
            receiving.recycle();
        }
    }

    /**
     * Accepts only policy 0 or 1 and sends it as a setting string on transaction code 6, reading
     * no reply value. Any other policy throws IllegalArgumentException before any parcel is
     * obtained.
     */
    public void setQrPolicy(int policy) throws RemoteException {
        if (policy == 0 || policy == 1) {
            Parcel sending = Parcel.obtain();
            Parcel receiving = Parcel.obtain();
            try {
                sending.writeInterfaceToken("com.sunmi.scanner.IScanInterface");
                sending.writeString("scan1002000=" + policy + ";");
                if (!((IBinder) target).transact(6, sending, receiving, 0)) {
                    throw new RemoteException("unsupported QR control");
                }
                receiving.readException();
            } finally {
                sending.recycle();
                receiving.recycle();
            }
        } else {
            throw new IllegalArgumentException("QR policy");
        }
    }

    /**
     * Takes the Handler from the connection's owner and runs queryWithTimeout on the target
     * instance. A RemoteException is rethrown unchecked, so callers need not declare it.
     */
    public void scheduleQuery(Consumer onResult) {
        try {
            ((PrinterService) target).queryWithTimeout((Handler) ((ScannerServiceConnection) this.output).owner.host, onResult);
        } catch (RemoteException thrown) {
            throw new IllegalStateException(thrown);
        }
    }

    /**
     * Starts an asynchronous query on transaction code 7 and arms a 4000 ms fallback on the same
     * handler. The one-element finished array is shared by the scanner callback and the delayed
     * TaskDispatcher, so both hold the same flag and the same onResult.
     */
    public void queryWithTimeout(Handler handler, Consumer onResult) throws RemoteException {
        boolean[] finished = {false};
        ScannerCallbackStub callback = new ScannerCallbackStub(new HandlerConsumer(handler, finished, onResult));
        Parcel sending = Parcel.obtain();
        Parcel receiving = Parcel.obtain();
        try {
            sending.writeInterfaceToken("com.sunmi.scanner.IScanInterface");
            sending.writeString("scan9999999=0,293;");
            sending.writeStrongBinder(callback);
            if (((IBinder) target).transact(7, sending, receiving, 0)) {
                receiving.readException();
                // The fallback is posted only after the remote call succeeds. If transact returns
                // false or readException throws, no delayed task is left behind.
                handler.postDelayed(new TaskDispatcher(finished, onResult, 8), 4000);
                return;
            }
            throw new RemoteException("unsupported QR query");
        } finally {
            sending.recycle();
            receiving.recycle();
        }
    }

    /**
     * Validates the body against config, builds a PNG from the body's bit data, records the job
     * locally, then sends it, and returns the stored receipt as a status object. Synchronized, so
     * two calls on one instance cannot interleave between recording and finishing.
     */
    public synchronized JSONObject validateAndPrint(JSONObject body, PrinterConfig config, long now, PageStateCheck guard) throws IOException, JSONException {
        // Config must exist, and now must be no earlier than config.generation and at most 300000
        // after it.
        if (config == null || now < config.generation || now - config.generation > 300000) {
            throw new SecurityException("请重新打开商品准备本机打印");
        } else if (body.length() != 11) {
            throw new SecurityException("本机打印字段无效");
        } else {
            String requestId = body.getString("save_request_id");
            String barcode = body.getString("barcode");
            // The request id allows 1 to 160 letters, digits, underscores or hyphens. The barcode
            // must be 1 to 32 digits and equal the product barcode in config.
            if (!requestId.matches("[A-Za-z0-9_-]{1,160}") || !barcode.matches("[0-9]{1,32}") || !barcode.equals(config.configJson.getJSONObject("product").getString("barcode"))) {
                throw new SecurityException("本次保存或商品身份不一致");
            } else if (body.optInt("gid", -1) != config.configJson.getJSONObject("product").getInt("gid") || body.getString("printed_at").length() > 100) {
                throw new SecurityException("本次保存商品编号无效");
            } else {
                int width = body.getInt("width");
                int height = body.getInt("height");
                int dpi = body.getInt("dpi");
                // The area is multiplied as long so that a large width times height cannot
                // overflow int before the comparison with 8,000,000.
                if (dpi != 203 || width < 1 || height < 1 || (long) width * (long) height > 8000000 || body.getString("white_bits_base64").length() > 1500000) {
                    throw new SecurityException("本机标签尺寸超限");
                }
                JSONObject fields = body.getJSONObject("fields");
                if (fields.length() > 100) {
                    throw new SecurityException("本机字段超限");
                }
                Iterator it = fields.keys();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    if (key.length() > 100 || !(fields.get(key) instanceof String) || fields.getString(key).length() > 4000) {
                        throw new SecurityException("本机标签文字无效");
                    }
                }
                JSONObject profile = config.findProfile(body.getString("profile_id"));
                JSONObject profilePaper = profile.getJSONObject("paper");
                JSONObject paper = body.getJSONObject("paper");
                double widthMm = paper.getDouble("width_mm");
                double heightMm = paper.getDouble("height_mm");
                // Pixel sizes must match the paper at 203 dpi: 50 mm gives round(203 × 50 / 25.4)
                // = round(399.6) = 400 pixels. Each side must be a finite value from 10 to 210 mm.
                if (!Double.isFinite(widthMm) || !Double.isFinite(heightMm) || widthMm < 10.0d || widthMm > 210.0d || heightMm < 10.0d || heightMm > 210.0d || width != Math.round(dpi * widthMm / 25.4d) || height != Math.round(dpi * heightMm / 25.4d)) {
                    throw new SecurityException("纸张与本机图像不一致");
                }
                // Writes the checked paper size, zero margin, 203 dpi and portrait orientation
                // into the profile's paper object before profile is passed to LabelJob.create.
                profilePaper.put("width_mm", widthMm).put("height_mm", heightMm).put("margin_mm", 0).put("dpi", 203).put("orientation", "portrait");
                byte[] png = BackupSupport.encodeMonochromePng(Base64.decode(body.getString("white_bits_base64"), Base64.DEFAULT), width, height);
                String digest = ReleaseVerifier.sha256Hex(png);
                // The local id depends only on the request id (the first 40 hex digits of its
                // SHA-256), so a repeated request id always maps to the same local id.
                String localId = "local-editor-" + ReleaseVerifier.sha256Hex(requestId.getBytes(StandardCharsets.UTF_8)).substring(0, 40);
                // The record is written with outcome "uncertain" before anything is sent.
                // finishLabelOutput supplies the final outcome later.
                JSONObject submitting = new JSONObject().put("local_id", localId).put("save_request_id", requestId).put("profile_id", profile.getString("id")).put("profile_version", profile.getInt("version")).put("barcode", barcode).put("gid", body.optInt("gid", 0)).put("fields", new JSONObject(fields.toString())).put("png_base64", Base64.encodeToString(png, Base64.NO_WRAP)).put("content_sha256", digest).put("width", width).put("height", height).put("dpi", dpi).put("copies", 1).put("outcome", "uncertain").put("save_state", "pending").put("saved_version", JSONObject.NULL).put("printed_at", body.getString("printed_at"));
                // Hash over the image digest, fields, profile id and barcode, stored with the
                // record under this device and request id.
                String hash = ReleaseVerifier.sha256Hex((digest + '|' + fields.toString() + '|' + profile.getString("id") + '|' + barcode).getBytes(StandardCharsets.UTF_8));
                LabelJob job = LabelJob.create(localId, config.scope, profile, png, width, height, dpi, digest);
                // The guard runs before and after the dispatcher call. If it throws here, nothing
                // has been recorded yet.
                guard.execute();
                LinkInfo link = ((RequestDispatcher) output).execute(job);
                guard.execute();
                // On a false return nothing is sent, and the receipt already stored for this
                // request id is returned instead.
                if (!((LocalPosDatabase) target).recordLocalLabelOutput(config.scope.deviceId, requestId, hash, submitting)) {
                    return toSubmitResponse(((LocalPosDatabase) target).loadLocalLabelReceipt(config.scope.deviceId, requestId));
                }
                String outcome;
                // Separates failures that happen before the send starts from those that happen
                // after it.
                boolean attempted = false;
                try {
                    guard.execute();
                    // Past this point the label may already have reached the printer.
                    attempted = true;
                    Log.i("AcmeLabelTiming", "immediate_ready_to_write");
                    ((RequestDispatcher) output).buildPayload(job, link, guard);
                    outcome = "accepted";
                } catch (Exception error) {
                    // After the send has started, any failure counts as "uncertain" unless it is a
                    // SettingsException marked not retryable. A throw from the guard before that
                    // point gives "failed_before_send".
                    if (attempted && (!(error instanceof SettingsException) || ((SettingsException) error).retryable)) {
                        outcome = "uncertain";
                    } else {
                        outcome = "failed_before_send";
                    }
                }
                ((LocalPosDatabase) target).finishLabelOutput(config.scope.deviceId, requestId, outcome);
                return toSubmitResponse(((LocalPosDatabase) target).loadLocalLabelReceipt(config.scope.deviceId, requestId));
            }
        }
    }
}
