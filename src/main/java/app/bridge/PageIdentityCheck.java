/*
 * A Task whose execute throws SecurityException when the owner's isAuthorized rejects the captured
 * session id and page id, so callers can stop once the page or identity has changed.
 */
package app.bridge;

public final class PageIdentityCheck implements Task {
    public final LabelPrinterBridge owner;
    public final long sessionId;
    public final String pageId;

    public PageIdentityCheck(LabelPrinterBridge owner, long sessionId, String pageId) {
        this.owner = owner;
        this.sessionId = sessionId;
        this.pageId = pageId;
    }

    @Override
    public final void execute() {
        if (!owner.isAuthorized(sessionId, pageId)) {
            throw new SecurityException("页面或身份已经变化，输出需核对");
        }
    }
}
