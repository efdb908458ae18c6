package app.bridge;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One image export: the JPEG as Base64, its file name, the page's request id and the capture time
 * in ms that MediaStoreOutput records. consumed starts false.
 */
public final class RequestTicket {
    public final AtomicBoolean consumed;
    public final String jpegBase64;
    public final String fileName;
    public final String requestId;
    public final long capturedAt;

    public RequestTicket(String jpegBase64, String fileName, String requestId, long capturedAt) {
        this.consumed = new AtomicBoolean();
        this.jpegBase64 = jpegBase64;
        this.fileName = fileName;
        this.requestId = requestId;
        this.capturedAt = capturedAt;
    }
}
