package app.bridge;

import android.content.pm.PackageManager;
import android.os.SystemClock;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the page, request, epoch and deadline from request time, so dispatch can refuse a command
 * once any of them has changed.
 */
public final class PrintRequest {
    public final LabelPrinterBridge owner;
    public final long generation;
    public final String cookie;
    public final boolean requireAccount;
    public final String requestId;
    public final long epoch;
    public final long deadline;
    public final String jobToken;
    public final LocalGateway fallbackSender;

    public PrintRequest(LabelPrinterBridge owner, long generation, String cookie, boolean requireAccount, String requestId, long epoch, long deadline, String jobToken, LocalGateway fallbackSender) {
        this.owner = owner;
        this.generation = generation;
        this.cookie = cookie;
        this.requireAccount = requireAccount;
        this.requestId = requestId;
        this.epoch = epoch;
        this.deadline = deadline;
        this.jobToken = jobToken;
        this.fallbackSender = fallbackSender;
    }

    public final JSONObject dispatch(String command, JSONObject params) throws PackageManager.NameNotFoundException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, UnrecoverableKeyException, CertificateException, JSONException {
        // Every failed check breaks out of this block to the single SecurityException below.
        // Success returns from inside the block.
        check_page_activity:
        {
            if (owner.isAuthorized(generation, cookie)) {
                if (requireAccount) {
                    // Called on requestId, so requestId must be non-null whenever requireAccount is
                    // true.
                    if (!requestId.equals(owner.recoveryId)) {
                        break check_page_activity;
                    }
                    if (owner.hasDatabase) {
                        DeviceBindingBridge store = owner.sessionStore;
                        // With a database, the store's epoch must still equal the captured
                        // epoch. A missing store counts as a change.
                        if (store == null || store.currentEpoch() != epoch) {
                            break check_page_activity;
                        }
                        // deadline is on the elapsedRealtime clock, so wall-clock changes do not
                        // affect it. Being exactly at the deadline still passes.
                        if (SystemClock.elapsedRealtime() > deadline) {
                            break check_page_activity;
                        }
                    } else if (SystemClock.elapsedRealtime() > deadline) {
                        break check_page_activity;
                    }
                }
                // Without a database the command goes through the fallback sender with the page
                // cookie. Otherwise the session store handles it.
                if (!owner.hasDatabase) {
                    return fallbackSender.postRequest(command, jobToken, cookie, params);
                }
                return owner.sessionStore.performLabelAction(command, jobToken, params);
            }
        }
        throw new SecurityException("页面、人员或门店已经变化");
    }
}
