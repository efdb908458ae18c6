/*
 * Caches one checkout authorization. store checks and records the resource, cookie, epoch and
 * capped lifetime, and clear resets them. Both methods are synchronized on the instance, so
 * readers that take the same lock see a consistent set of fields.
 */
package app.bridge;

import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;

import org.json.JSONException;
import org.json.JSONObject;

public final class CachedGrant {
    public long epoch;
    public String resourceId;
    public String cookie;
    public boolean valid;
    /**
     * A lifetime in milliseconds, measured from the moment store ran, not an absolute deadline.
     */
    public long expiresIn;

    public final synchronized void store(long authEpoch, String resourceId, String cookie, JSONObject authData) throws JSONException {
        // Clearing first leaves the token invalid if the permission check or the expiry parse
        // throws.
        clear();

        CheckoutSession.requireCheckoutPermission(resourceId, authData);

        this.resourceId = resourceId;
        this.cookie = cookie;
        this.epoch = authEpoch;

        // expires_at must be an ISO-8601 offset date-time. A missing key throws JSONException, and
        // a bad format throws DateTimeParseException; either way the grant is already cleared.
        long expiryMillis = Duration.between(Instant.now(), OffsetDateTime.parse(authData.getString("expires_at")).toInstant()).toMillis();
        // Lifetime is capped at 300000 ms: an expiry 20 minutes away gives 300000, and a past
        // expiry gives a negative value, so the token is not valid.
        this.expiresIn = Math.min(300000L, expiryMillis);
        this.valid = this.expiresIn > 0;
    }

    public final synchronized void clear() {
        valid = false;
        resourceId = "";
        cookie = "";
        epoch = 0;
    }
}
