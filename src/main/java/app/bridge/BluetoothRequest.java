/*
 * Checks that a label print may go ahead, in two uses that read its Object fields differently.
 * execute() takes them as a connection manager, a link snapshot and a label job, and throws if the
 * link or the page has drifted since the snapshot. request() takes them as a bridge, a page guard,
 * a request id and a string, and sends the call either to the local session store or to a local
 * HTTP gateway. Both uses run their guard before anything else.
 */
package app.bridge;

import android.content.pm.PackageManager;

import java.io.IOException;
import java.net.URISyntaxException;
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

public final class BluetoothRequest implements Task {
    public final Object printer;
    public final Task guard;
    public final Object connection;
    public final Object page;

    public BluetoothRequest(Object printer, Task guard, Object connection, Object page) {
        this.printer = printer;
        this.guard = guard;
        this.connection = connection;
        this.page = page;
    }

    @Override
    public void execute() {
        PrinterConnectionManager printer = (PrinterConnectionManager) this.printer;
        LinkInfo connection = (LinkInfo) this.connection;
        LabelJob page = (LabelJob) this.page;
        printer.getClass();

        guard.execute();

        // The five conditions are read under the printer's monitor so they are compared together;
        // a generation of 4 against a snapshot taken at 3 fails even while the state still reads
        // connected.
        synchronized (printer) {
            boolean unchanged = !printer.closed
                    && printer.generation == connection.generation
                    && printer.connection == connection.printer
                    && printer.state.equals("connected")
                    && page.contentSha256.equals(connection.contentSha256);
            if (!unchanged) {
                throw new SecurityException("蓝牙连接或页面已变化，请核对出纸");
            }
        }
    }

    public JSONObject request(String path, JSONObject payload) throws PackageManager.NameNotFoundException, IOException, URISyntaxException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, UnrecoverableKeyException, CertificateException, JSONException {
        LabelPrinterBridge printer = (LabelPrinterBridge) this.printer;
        printer.getClass();

        ((PageStateCheck) this.guard).execute();
        String requestId = (String) this.connection;
        // With a database the page string is unused; otherwise it is passed as the gateway's third
        // argument.
        return printer.hasDatabase
                ? printer.sessionStore.performLabelAction(path, requestId, payload)
                : new LocalGateway(printer.baseUrl).postRequest(path, requestId, (String) this.page, payload);
    }
}
