package app.bridge;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.concurrent.Callable;

import app.scope.AuthorizedScope;
import org.json.JSONException;
import org.json.JSONObject;

public final class ScopeFetchTask implements Callable {
    public final LabelPrinterBridge service;
    public final long generation;
    public final String cookie;
    public final String resourceId;

    public ScopeFetchTask(LabelPrinterBridge service, long generation, String cookie, String resourceId) {
        this.service = service;
        this.generation = generation;
        this.cookie = cookie;
        this.resourceId = resourceId;
    }

    @Override
    public final Object call() throws IOException, URISyntaxException, JSONException {
        LabelPrinterBridge service = this.service;
        long generation = this.generation;
        String cookie = this.cookie;
        // The page generation and cookie are checked before any request, so a stale task throws
        // SecurityException and sends nothing.
        if (!service.isAuthorized(generation, cookie)) {
            throw new SecurityException("页面或账号已变化");
        }
        JSONObject response = new LocalGateway(service.baseUrl).postRequest("scope", resourceId, cookie, new JSONObject());
        // The scope is checked only after a response arrives, so a failing post or a scope that
        // does not match the resource fails the fetch.
        AuthorizedScope.parse(resourceId, response);
        return response;
    }
}
