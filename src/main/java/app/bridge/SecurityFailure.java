/*
 * A SecurityException subclass carrying only a message.
 */
package app.bridge;

public final class SecurityFailure extends SecurityException {
    public SecurityFailure(String message) {
        super(message);
    }
}
