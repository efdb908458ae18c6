/*
 * Checks the app's file provider: the content URIs it builds for files under named roots, the type
 * and row it reports, the open modes it allows and what it refuses. An updates root under the
 * files directory is served read-only with the package-archive type. A camera root under the cache
 * directory accepts every write mode and creates the file on first write. Encoded escapes, unknown
 * roots or authorities, files outside a root and an exported provider are each refused with their
 * own exception.
 */
package com.jalvalia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApkFileProviderTest {
    private Context context;
    private ApkFileProvider provider;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The provider is built and created through Robolectric, and the resolver calls below
        // reach the same authority, so both paths are covered.
        provider = Robolectric.buildContentProvider(ApkFileProvider.class).create().get();
    }

    @Test
    public void servesADownloadedInstallerReadOnly() throws Exception {
        File updates = new File(context.getFilesDir(), "updates");
        updates.mkdirs();
        File apk = new File(updates, "Jalvalia-Android-v1.32.49.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write("apk".getBytes(StandardCharsets.UTF_8));
        }
        // The URI is the provider's authority, then the root name, then the file name.
        Uri uri = ApkFileProvider.uriForFile(context, "updates", apk);
        assertEquals("content://com.jalvalia.mobile.files/updates/Jalvalia-Android-v1.32.49.apk", uri.toString());

        ContentResolver resolver = context.getContentResolver();
        assertEquals("application/vnd.android.package-archive", resolver.getType(uri));
        // The row holds the display name in column 0 and the size in column 1: 3 for the three
        // bytes written.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(apk.getName(), cursor.getString(0));
            assertEquals(3L, cursor.getLong(1));
        }
        try (ParcelFileDescriptor fd = provider.openFile(uri, "r");
             FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            assertEquals('a', in.read());
        }
        // Write and other non-read modes on an installer throw FileNotFoundException, so
        // installers can only be read.
        assertThrows(FileNotFoundException.class, () -> provider.openFile(uri, "w"));
        assertThrows(FileNotFoundException.class, () -> provider.openFile(uri, "x"));
    }

    @Test
    public void createsCameraFilesAndRefusesOtherPlaces() throws Exception {
        // A camera URI is answered before its file exists: the type is image/jpeg and the size
        // column reads 0.
        Uri photo = Uri.parse("content://com.jalvalia.mobile.files/camera/avatar-1.jpg");
        assertEquals("image/jpeg", provider.getType(photo));
        try (Cursor cursor = provider.query(photo, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(0L, cursor.getLong(1));
        }
        // Opening for write is what creates the file, under the cache directory's camera folder.
        provider.openFile(photo, "w").close();
        assertTrue(new File(context.getCacheDir(), "camera/avatar-1.jpg").isFile());

        // A path carrying an encoded ../ is refused on open rather than resolved outside the
        // updates root.
        Uri escape = Uri.parse("content://com.jalvalia.mobile.files/updates/..%2Fsecret");
        assertThrows(FileNotFoundException.class, () -> provider.openFile(escape, "r"));
        // An unknown root gets an empty cursor rather than an exception.
        try (Cursor cursor = provider.query(Uri.parse("content://com.jalvalia.mobile.files/other/a"), null, null, null, null)) {
            assertFalse(cursor.moveToFirst());
        }
        assertThrows(IllegalArgumentException.class,
                () -> provider.getType(Uri.parse("content://elsewhere/updates/a.apk")));
        // A file lying directly in the files directory belongs to no root, so uriForFile throws
        // SecurityException.
        assertThrows(SecurityException.class,
                () -> ApkFileProvider.uriForFile(context, "updates", new File(context.getFilesDir(), "x.apk")));

        // attachInfo rejects provider info marked exported, with grantUriPermissions set as well.
        ProviderInfo exported = new ProviderInfo();
        exported.authority = "com.jalvalia.mobile.files";
        exported.exported = true;
        exported.grantUriPermissions = true;
        assertThrows(SecurityException.class, () -> new ApkFileProvider().attachInfo(context, exported));
    }

    @Test
    public void writesCameraFilesInEachModeAndRefusesReadingOneNotYetTaken() throws Exception {
        File file = new File(context.getCacheDir(), "camera/avatar-2.jpg");
        Uri photo = ApkFileProvider.uriForFile(context, "camera", file);
        assertEquals("content://com.jalvalia.mobile.files/camera/avatar-2.jpg", photo.toString());
        // Reading a camera file not yet written fails, although a query on such a URI still
        // answers.
        assertThrows(FileNotFoundException.class, () -> provider.openFile(photo, "r"));
        // Each step is mode, bytes written and expected content: w gives abc, wa appends de for
        // abcde, rw overwrites the first byte for Xbcde, and wt truncates before writing, leaving
        // Y.
        String[][] steps = {{"w", "abc", "abc"}, {"wa", "de", "abcde"}, {"rw", "X", "Xbcde"}, {"wt", "Y", "Y"}};
        for (String[] step : steps) {
            try (ParcelFileDescriptor fd = provider.openFile(photo, step[0]);
                 FileOutputStream out = new FileOutputStream(fd.getFileDescriptor())) {
                out.write(step[1].getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(step[0], step[2], new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        // insert is not supported, so files are created only through openFile.
        assertThrows(UnsupportedOperationException.class, () -> provider.insert(photo, null));
    }
}
