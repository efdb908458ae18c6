/*
 * A SecurityException that also carries a numeric error code.
 */
package app.bridge;

public final class ErrorCodeException extends SecurityException {
    public final int code;

    public ErrorCodeException(int code, String message) {
        super(message);
        this.code = code;
    }
}
