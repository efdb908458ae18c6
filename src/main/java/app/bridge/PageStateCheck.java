/*
 * Throws SecurityException unless the page and user are still authorized and, when a local
 * database is in use, its session is ready at the expected epoch and sequence.
 */
package app.bridge;

public final class PageStateCheck implements Task {
    public final LabelPrinterBridge printer;
    public final long pageId;
    public final String userId;
    public final long expectedPageNo;
    public final long expectedRevision;

    public PageStateCheck(LabelPrinterBridge printer, long pageId, String userId,
                          long expectedPageNo, long expectedRevision) {
        this.printer = printer;
        this.pageId = pageId;
        this.userId = userId;
        this.expectedPageNo = expectedPageNo;
        this.expectedRevision = expectedRevision;
    }

    @Override
    public final void execute() {
        // A failed authorization skips both checks below and goes straight to the throw.
        if (this.printer.isAuthorized(this.pageId, this.userId)) {
            // Without the local database only the authorization has to hold.
            if (!this.printer.hasDatabase) {
                return;
            }
            // All four must hold; for example, an expected revision of 7 against a session
            // sequence of 8 falls through to the throw.
            if (this.printer.sessionStore != null
                    && this.printer.sessionStore.isSessionReady()
                    && this.printer.sessionStore.currentEpoch() == this.expectedPageNo
                    && this.printer.sessionStore.getSessionSequence() == this.expectedRevision) {
                return;
            }
        }
        throw new SecurityException("页面或人员已变化，已停止本机打印");
    }
}
