/*
 * Checked exception carrying a message plus a retryable flag set at construction.
 */
package app.bridge;

public final class SettingsException extends Exception {
    public final boolean retryable;

    public SettingsException(String message, boolean retryable) {
        super(message);
        this.retryable = retryable;
    }
}
