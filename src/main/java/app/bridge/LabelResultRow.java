/*
 * An immutable row that pairs a label job id and claim id with an outcome string and the detail
 * object parsed from its JSON text.
 */
package app.bridge;

import org.json.JSONException;
import org.json.JSONObject;

public final class LabelResultRow {
    public final String jobId;
    public final String claimId;
    public final String outcome;
    public final JSONObject detail;

    public LabelResultRow(String jobId, String claimId, String outcome, String detailJson) throws JSONException {
        this.jobId = jobId;
        this.claimId = claimId;
        this.outcome = outcome;
        // Parses at once, so malformed JSON throws from the constructor rather than later.
        this.detail = new JSONObject(detailJson);
    }
}
