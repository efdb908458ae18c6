/*
 * Builds a checked label print job either from server JSON (job, item and request objects) or,
 * through create, from a locally supplied raster. The constructor reads every field first. It then
 * throws SecurityException unless the ids, device, resource, actor and target kind match the
 * authorized scope, the hash and copies agree between item and request, and size, copies and dpi
 * are in range. Finally it takes the PNG bytes, compares their SHA-256 with the declared hash and
 * checks that the PNG header matches the declared dimensions.
 */
package app.bridge;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import app.scope.AuthorizedScope;

public final class LabelJob {
    public final byte[] pngBytes;
    public final JSONObject profile;
    public final int widthDots;
    public final int heightDots;
    public final int dpi;
    public final int copies;
    public final String contentSha256;
    public final String itemId;
    public final String claimId;

    public LabelJob(String jobId, AuthorizedScope scope, JSONObject jobObj, JSONObject itemObj, JSONObject requestObj, byte[] providedPng) throws JSONException {
        this.itemId = itemObj.getString("item_id");
        this.claimId = itemObj.getString("claim_id");
        this.contentSha256 = itemObj.getString("content_sha256");
        this.profile = requestObj.getJSONObject("profile");
        this.widthDots = requestObj.getInt("width_dots");
        this.heightDots = requestObj.getInt("height_dots");
        this.dpi = requestObj.getInt("dpi");
        this.copies = itemObj.getInt("copies");
        // Width times height is computed as a long, so 100000 by 100000 dots gives 10,000,000,000
        // instead of an overflowed int and is rejected above 8,000,000. Copies must be 1 to 100,
        // and dpi must be 203, 300 or 600.
        if (!jobId.equals(jobObj.getString("id")) || !jobId.equals(itemObj.getString("job_id")) || !scope.deviceId.equals(itemObj.getString("executor_device_id")) || !scope.resourceId.equals(jobObj.getString("authority_id")) || !"ANDROID_BLUETOOTH".equals(this.profile.optString("target_kind")) || !scope.deviceId.equals(this.profile.optString("target_device_id")) || !scope.resourceId.equals(this.profile.optString("resource_id")) || !scope.actorKey.equals(this.profile.optString("actor_key")) || !this.contentSha256.matches("[a-f0-9]{64}") || !this.contentSha256.equals(requestObj.getString("content_sha256")) || this.copies != requestObj.getInt("copies") || this.copies < 1 || this.copies > 100 || this.widthDots < 1 || this.heightDots < 1 || ((long) this.widthDots * this.heightDots) > 8000000L || !Arrays.asList(new Integer[]{203, 300, 600}).contains(Integer.valueOf(this.dpi))) {
            throw new SecurityException("价签任务、设备或栅格范围不一致");
        }
        if (providedPng != null) {
            if (providedPng.length > 1500000) {
                throw new SecurityException("价签栅格过大");
            }
            // Cloned so later caller changes to providedPng cannot alter the bytes that are then
            // hashed and parsed.
            this.pngBytes = providedPng.clone();
        } else {
            String base64Png = requestObj.getString("png_base64");
            // Capping the base64 text at 2,000,000 characters before decoding bounds the result to
            // about 1,500,000 bytes, because base64 encodes 3 bytes in 4 characters.
            if (base64Png.length() > 2000000) {
                throw new SecurityException("价签栅格过大");
            }
            this.pngBytes = Base64.decode(base64Png, Base64.DEFAULT);
        }
        if (!this.contentSha256.equals(ReleaseVerifier.sha256Hex(this.pngBytes))) {
            throw new SecurityException("价签内容校验失败");
        }
        // PNG signature, then the IHDR chunk: size, 1-bit depth, grayscale colour type
        byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
        // Offsets follow the PNG layout: an 8-byte signature, then IHDR's 4-byte length (13) and
        // 4-byte type, width at 16, height at 20, bit depth at 24 and colour type at 25. 33 bytes
        // is the signature plus the whole IHDR chunk and its CRC.
        if (this.pngBytes.length < 33 || !Arrays.equals(pngSignature, Arrays.copyOf(this.pngBytes, 8)) || ByteBuffer.wrap(this.pngBytes, 8, 4).getInt() != 13 || !"IHDR".equals(new String(this.pngBytes, 12, 4, StandardCharsets.US_ASCII)) || ByteBuffer.wrap(this.pngBytes, 16, 4).getInt() != this.widthDots || ByteBuffer.wrap(this.pngBytes, 20, 4).getInt() != this.heightDots || this.pngBytes[24] != 1 || this.pngBytes[25] != 0) {
            throw new SecurityException("价签必须是尺寸一致的单色 PNG 图像");
        }
    }

    /**
     * Wraps a local raster as a single-copy job by building the three JSON objects from the scope,
     * so it passes the same checks as a server job; item and claim ids are jobId plus "-item" and
     * "-claim".
     */
    public static LabelJob create(String jobId, AuthorizedScope scope, JSONObject profile, byte[] rasterData, int width, int height, int dpi, String contentSha) throws JSONException {
        JSONObject itemObj = new JSONObject().put("item_id", jobId + "-item").put("claim_id", jobId + "-claim").put("content_sha256", contentSha).put("copies", 1).put("job_id", jobId).put("executor_device_id", scope.deviceId);
        JSONObject requestObj = new JSONObject().put("profile", profile).put("width_dots", width).put("height_dots", height).put("dpi", dpi).put("copies", 1).put("content_sha256", contentSha);
        JSONObject jobObj = new JSONObject().put("id", jobId).put("authority_id", scope.resourceId);
        return new LabelJob(jobId, scope, jobObj, itemObj, requestObj, rasterData);
    }
}
