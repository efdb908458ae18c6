package app.bridge;

/**
 * Reports an error only if the controller's generation and stopGeneration still equal the captured
 * values and it is still connected. Stale callbacks do nothing.
 */
public final class GuardedCallback {
    public final ScanController owner;
    public final long sessionId;
    public final long sequence;

    public GuardedCallback(ScanController controller, long generation, long requestGeneration) {
        owner = controller;
        sessionId = generation;
        sequence = requestGeneration;
    }

    public void deliver(String message) {
        if (sessionId == owner.generation && sequence == owner.stopGeneration && owner.connected) {
            owner.stop();
            owner.reportError(message);
        }
    }
}
