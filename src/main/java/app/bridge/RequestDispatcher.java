/*
 * Forwards label-printing steps to the owning bridge's PrinterConnectionManager, and every kind
 * takes the same path.
 */
package app.bridge;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class RequestDispatcher {
    public final int kind;
    public final LabelPrinterBridge owner;

    public RequestDispatcher(LabelPrinterBridge owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    /**
     * The manager's connected address is resolved through the bridge's getAddress and used to open
     * a channel for the job; the link details from openChannel are returned.
     */
    public final LinkInfo execute(LabelJob job) throws IOException, JSONException {
        int kind = this.kind;
        switch (kind) {
            case 0 -> {
                PrinterConnectionManager printerManager = owner.printerManager;
                String address = printerManager.getConnectedAddress();
                return printerManager.openChannel(job, owner.bridge.getAddress(address));
            }
            default -> {
                PrinterConnectionManager printerManager = owner.printerManager;
                String address = printerManager.getConnectedAddress();
                return printerManager.openChannel(job, owner.bridge.getAddress(address));
            }
        }
    }

    /**
     * Writes the payload for the job through the manager and returns the JSON it produces; a
     * SettingsException from the write passes through.
     */
    public final JSONObject buildPayload(LabelJob job, Object payload, Task task) throws SettingsException {
        int kind = this.kind;
        switch (kind) {
            case 0 -> {
                return owner.printerManager.write(job, payload, task);
            }
            default -> {
                return owner.printerManager.write(job, payload, task);
            }
        }
    }
}
