/*
 * Builds checked release metadata from a remote JSON object: it reads the core fields, resolves
 * the download URL, flattens release history into changelog lines, rejects values outside the
 * accepted formats, and produces a trimmed manifest whose download URL points at a local API path.
 * A missing required field or a failed check throws from the constructor.
 */
package app.bridge;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Sanitizes the remote release metadata without retaining the raw JSON object.
public final class ReleaseInfo {
    public final int versionCode;
    public final String versionName;
    public final String releasedAt;
    public final long size;
    public final String sha256;
    public final String downloadUrl;
    public final ArrayList<String> changelog;
    public final ArrayList<VersionInfo> releaseEntries;
    public final JSONObject manifest;

    public ReleaseInfo(JSONObject source) throws MalformedURLException, URISyntaxException, JSONException {
        versionCode = source.getInt("version_code");
        versionName = source.getString("version_name");
        releasedAt = source.optString("released_at", "未知");
        size = source.getLong("size");
        sha256 = source.getString("sha256").toLowerCase(Locale.ROOT);
        URL base = new URL("https://shopapp.example/");
        // A relative download_url resolves against the site root, so files/app.apk becomes a path
        // under it; a URL on another host fails the prefix check below.
        downloadUrl = base.toURI().resolve(source.getString("download_url")).toString();
        ArrayList<VersionInfo> history = BackupSupport.collectReleaseHistory(source);
        ArrayList<String> notes = new ArrayList<>();
        // Version prefixes are added only when more than one history entry has more than one note:
        // entries with 2 and 3 notes give lines like 1.2.0：note, while a single multi-note entry
        // gives bare notes.
        boolean includeVersions = history.stream()
            .filter(item -> item.releaseNotes.size() > 1)
            .count() > 1;
        for (VersionInfo entry : history) {
            for (String note : entry.releaseNotes) {
                StringBuilder text = new StringBuilder();
                if (includeVersions) {
                    text.append(entry.versionName).append("：");
                }
                text.append(note);
                notes.add(text.toString());
            }
        }
        changelog = notes;
        releaseEntries = BackupSupport.collectReleaseHistory(source);
        // Accepted values: version code at least 1, a three-part dotted version such as 1.2.3,
        // size from 1 to 104,857,600 bytes (100 MiB), 64 hex digits (already lowercased, so
        // uppercase input passes) and a download URL under the site root.
        if (versionCode < 1 || !versionName.matches("[0-9]+(?:\\.[0-9]+){2}") ||
                size < 1L || size > 104_857_600L || !sha256.matches("[0-9a-f]{64}") ||
                !downloadUrl.startsWith("https://shopapp.example/")) {
            throw new SecurityException("更新信息校验失败");
        }
        String safeVersionName = source.getString("version_name");
        String safeSha256 = source.getString("sha256").toLowerCase(Locale.ROOT);
        int safeVersionCode = source.getInt("version_code");
        long safeSize = source.getLong("size");
        if (!safeVersionName.matches("[0-9]+(?:\\.[0-9]+){2}") || safeVersionCode < 1 ||
                safeSize < 1L || !safeSha256.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Invalid release metadata");
        }
        JSONArray sanitizedHistory = new JSONArray();
        JSONArray rawHistory = source.optJSONArray("release_history");
        if (rawHistory != null) {
            // At most 50 kept entries are copied; non-object entries and those without a
            // three-part dotted version are skipped and do not count toward the cap.
            for (int index = 0; index < rawHistory.length() && sanitizedHistory.length() < 50; index += 1) {
                JSONObject raw = rawHistory.optJSONObject(index);
                if (raw == null) continue;
                String item = raw.optString("version_name", "");
                if (item.matches("[0-9]+(?:\\.[0-9]+){2}")) {
                    sanitizedHistory.put(new JSONObject()
                        .put("version_name", item)
                        .put("release_notes", BackupSupport.limitStrings(raw.optJSONArray("release_notes"))));
                }
            }
        }
        // A missing released_at becomes an empty string here, unlike the releasedAt field's
        // default, and is cut to 80 characters.
        String safeReleasedAt = source.optString("released_at", "");
        manifest = new JSONObject()
            .put("platform", "android")
            .put("version_name", safeVersionName)
            .put("version_code", safeVersionCode)
            .put("size", safeSize)
            .put("sha256", safeSha256)
            .put("released_at", safeReleasedAt.substring(0, Math.min(80, safeReleasedAt.length())))
            .put("download_url", "/api/mobile-app/android")
            .put("release_notes", BackupSupport.limitStrings(source.optJSONArray("release_notes")))
            .put("release_history", sanitizedHistory);
    }
}
