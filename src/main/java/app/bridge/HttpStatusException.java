/*
 * IOException carrying an HTTP status code, which the request task sends back as a plain-text
 * error reply.
 */
package app.bridge;

import java.io.IOException;

public final class HttpStatusException extends IOException {
    public final int statusCode;

    public HttpStatusException(int code, String detail) {
        super(detail);
        statusCode = code;
    }
}
