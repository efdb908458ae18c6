/*
 * Builds MediaStore values with the file name, the JPEG MIME type and the capture times, then
 * inserts an image row and opens it for writing. On API 29 and above, the location is a relative
 * path and the row is marked pending. Below 29, the album folder is created directly and its
 * absolute file path is stored. The returned stream belongs to the caller, who must close it.
 */
package app.bridge;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Creates a JPEG entry in Pictures/Jalvalia and opens it for writing. uri, and file on API below 29,
 * are set only by open().
 */
public final class MediaStoreOutput {
    public Uri uri;
    public File file;
    public final ContentResolver contentResolver;
    public final String fileName;
    public final long capturedAt;

    public MediaStoreOutput(ContentResolver contentResolver, String fileName, long capturedAt) {
        this.contentResolver = contentResolver;
        this.fileName = fileName;
        this.capturedAt = capturedAt;
    }

    public final OutputStream open() throws IOException {
        ContentValues values = new ContentValues();
        values.put("_display_name", this.fileName);
        values.put("mime_type", "image/jpeg");
        long takenAt = System.currentTimeMillis();
        // Use the capture time unless it is missing or more than a minute in the future
        if (this.capturedAt > 0L && this.capturedAt <= takenAt + 60000L) {
            // For example, with the current time at 1,000,000 ms, a capture time of 1,050,000 is
            // kept, but 1,070,000 falls back to the current time.
            takenAt = this.capturedAt;
        }
        values.put("datetaken", Long.valueOf(takenAt));
        // date_added is stored in seconds and datetaken in milliseconds, so 5,432,100 ms becomes
        // 5,432.
        values.put("date_added", Long.valueOf(takenAt / 1000L));
        if (Build.VERSION.SDK_INT >= 29) {
            values.put("relative_path", Environment.DIRECTORY_PICTURES + "/Jalvalia");
            // While is_pending is 1, MediaStore hides the item from other apps.
            values.put("is_pending", Integer.valueOf(1));
        } else {
            File albumDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Jalvalia");
            // mkdirs runs only when the folder is not already a directory, and a failure there
            // aborts before any row is inserted.
            if (albumDir.isDirectory() || albumDir.mkdirs()) {
                this.file = new File(albumDir, this.fileName);
                values.put("_data", this.file.getAbsolutePath());
            } else {
                throw new IOException("无法创建相册目录");
            }
        }
        // uri is assigned before the null check, so after a failed insert it stays null and open
        // throws.
        this.uri = this.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (this.uri == null) {
            throw new IOException("相册未能创建文件");
        }
        return this.contentResolver.openOutputStream(this.uri, "w");
    }
}
