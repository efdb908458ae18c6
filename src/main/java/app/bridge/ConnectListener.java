/*
 * A callback pair: run for the success path, and onError with a message for failure.
 */
package app.bridge;

public interface ConnectListener {
    void run();

    void onError(String message);
}
