/*
 * Completes one printer connection attempt, identified by a PrinterConnectionManager generation.
 * run reads the manager under its lock and gives up unless this generation is still current and
 * the state is "connecting". It then calls the probe without holding the lock, and checks the same
 * conditions again. A true probe marks the manager connected, clears the failure fields, records
 * the target address and cancels the pending timeout; a false or throwing probe resets the
 * connection. onError hands the message to manager.fail, tagged with this generation.
 */
package app.bridge;

import android.util.Log;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public final class ConnectionWatchdog implements ConnectListener {
    public final PrinterConnectionManager manager;
    public final long generation;
    public final BooleanSupplier probe;
    public final long startNanos;
    public final String target;

    public ConnectionWatchdog(PrinterConnectionManager controller, long generation, BooleanSupplier probe, long start, String target) {
        this.manager = controller;
        this.generation = generation;
        this.probe = probe;
        this.startNanos = start;
        this.target = target;
    }

    @Override
    public final void run() {
        boolean ready;
        synchronized (this.manager) {
            // A different generation means a newer attempt has replaced this one, so this watchdog
            // must not touch the state.
            if (this.generation != this.manager.generation || !this.manager.state.equals("connecting")) {
                return;
            }
            ready = false;
        }
        try {
            // Holding the lock here would block every other user of the manager for as long as the
            // probe takes. If the probe throws, ready stays false and the attempt is treated as
            // failed.
            ready = this.probe.getAsBoolean();
        } catch (Exception ignored) {
        }
        synchronized (manager) {
            // This re-check is needed because, while the probe ran, another thread may have
            // started a new generation or moved the state away from "connecting", for example
            // through the timeout task.
            if (this.generation == manager.generation && manager.state.equals("connecting")) {
                if (!ready) {
                    manager.resetConnection();
                } else {
                    manager.state = "connected";
                    // The elapsed time is converted from nanoseconds, so a start 2,500,000,000 ns
                    // ago logs 2500.
                    Log.i("JalvaliaPrinterTiming",
                            "connect ready ms=" + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - this.startNanos));
                    manager.lastFailureTime = -1L;
                    manager.lastFailure = "";
                    manager.connectedAddress = this.target;
                    manager.statusMessage = "蓝牙已连接，请配置或核对打印协议与纸张";
                    Future<?> timeout = manager.timeoutFuture;
                    if (timeout != null) {
                        // cancel(false) does not interrupt the timeout task if it is already
                        // running. That task checks for "connecting" again, which is no longer the
                        // state.
                        timeout.cancel(false);
                        manager.timeoutFuture = null;
                    }
                }
            }
        }
    }

    @Override
    public final void onError(String message) {
        this.manager.fail(this.generation, message);
    }
}
