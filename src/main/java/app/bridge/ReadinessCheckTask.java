/*
 * Wraps a ConnectionWatchdog so that its step can be posted as a Runnable. run calls the watchdog
 * on whatever thread executes the task.
 */
package app.bridge;

public final class ReadinessCheckTask implements Runnable {
    public final int kind;
    public final ConnectionWatchdog worker;

    public ReadinessCheckTask(ConnectionWatchdog worker, int kind) {
        this.kind = kind;
        this.worker = worker;
    }

    @Override
    public final void run() {
        // Both kinds run the same watchdog step, so kind only tells the posts apart.
        switch (this.kind) {
            case 0: {
                this.worker.run();
                return;
            }
            default: {
                this.worker.run();
            }
        }
    }
}
