package app.bridge;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.concurrent.Callable;

import app.scope.AuthorizedScope;
import org.json.JSONException;
import org.json.JSONObject;

public final class ScopeFetchTask implements Callable {
    public final LabelPrinterBridge service;
    public final long stamp;
    public final String accountId;
    public final String scope;

    public ScopeFetchTask(LabelPrinterBridge service, long stamp, String accountId, String scope) {
        this.service = service;
        this.stamp = stamp;
        this.accountId = accountId;
        this.scope = scope;
    }

    @Override
    public final Object call() throws IOException, URISyntaxException, JSONException {
        LabelPrinterBridge service = this.service;
        long stamp = this.stamp;
        String accountId = this.accountId;
        // The page stamp and account are checked before any request, so a stale task throws
        // SecurityException and sends nothing.
        if (!service.isAuthorized(stamp, accountId)) {
            throw new SecurityException("页面或账号已变化");
        }
        JSONObject response = new LocalGateway(service.baseUrl).postRequest("scope", scope, accountId, new JSONObject());
        // The scope is checked only after a response arrives, so a failing post or a scope that
        // does not match the resource fails the fetch.
        AuthorizedScope.parse(scope, response);
        return response;
    }
}
