/*
 * Reports a scan error only while the controller is connected and still has the generation and
 * stop generation captured here, stopping the scanner before reporting.
 */
package app.bridge;

public final class GuardedCallback {
    public final ScanController owner;
    public final long generation;
    public final long stopGeneration;

    public GuardedCallback(ScanController controller, long generation, long stopGeneration) {
        owner = controller;
        this.generation = generation;
        this.stopGeneration = stopGeneration;
    }

    public void deliver(String message) {
        if (generation == owner.generation && stopGeneration == owner.stopGeneration && owner.connected) {
            owner.stop();
            owner.reportError(message);
        }
    }
}
