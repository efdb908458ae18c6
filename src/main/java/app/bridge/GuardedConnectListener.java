/*
 * Gates a StandbyTimer action with running and closed flags, held under this object's lock. run
 * starts the action only if it is neither already running nor closed. onError passes the error on
 * to a fallback watchdog if one is set, and otherwise closes the listener and the stream it holds.
 * cancel closes only when no fallback is set. Streams are always closed after the lock is
 * released.
 */
package app.bridge;

public final class GuardedConnectListener implements ConnectListener {
    public BluetoothPrinter stream;
    public ConnectionWatchdog fallback;
    public boolean running;
    public boolean closed;
    public final String label;
    public final StandbyTimer action;

    public GuardedConnectListener(String label, StandbyTimer action) {
        this.label = label;
        this.action = action;
    }

    @Override
    public final void run() {
        synchronized (this) {
            // A repeated run is ignored while the action is running. After onError with a
            // fallback, running is false again, so run can start the action once more.
            if (this.closed || this.running) {
                return;
            }
            this.running = true;
        }
        // The action runs outside the lock, so onError and cancel are not blocked while it works.
        this.action.run();
    }

    @Override
    public final void onError(String message) {
        BluetoothPrinter stream = null;
        ConnectionWatchdog fallback;
        synchronized (this) {
            if (this.closed) {
                return;
            }
            this.running = false;
            fallback = this.fallback;
            // With no fallback, an error is final: the listener is closed and the stream is
            // detached so that it is closed exactly once.
            if (fallback == null) {
                this.closed = true;
                stream = this.stream;
                this.stream = null;
            }
        }
        if (stream != null) {
            stream.close();
        }
        if (fallback != null) {
            fallback.onError(message);
        }
    }

    public final void cancel() {
        BluetoothPrinter stream;
        synchronized (this) {
            // When a fallback is attached, cancel does nothing and the fallback's error handling
            // decides the outcome.
            if (this.closed || this.fallback != null) {
                return;
            }
            this.closed = true;
            this.running = false;
            stream = this.stream;
            this.stream = null;
        }
        if (stream != null) {
            stream.close();
        }
    }

    public final synchronized boolean isActive() {
        // This is true only while the action is running, the listener is not closed, and a stream
        // is attached.
        return this.running && !this.closed && this.stream != null;
    }
}
