package com.jalvalia.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class ApkFileProvider extends ContentProvider {
    /**
     * Stays null until attachInfo runs.
     */
    private String authority;

    private String kindFor(Uri uri) throws FileNotFoundException {
        if (!"content".equals(uri.getScheme()) || !authority.equals(uri.getAuthority())
                || uri.getPathSegments().size() != 2) throw new FileNotFoundException("无效文件地址");
        String kind = uri.getPathSegments().get(0);
        if (!"updates".equals(kind) && !"camera".equals(kind))
            throw new FileNotFoundException("不允许的文件类型");
        return kind;
    }
    private File resolve(Uri uri, boolean mustExist) throws FileNotFoundException {
        try {
            String kind = kindFor(uri);
            String name = uri.getPathSegments().get(1);
            // Segments come back decoded, so a name such as "a/b.jpg" has the base name "b.jpg"
            // and is refused here.
            if (!new File(name).getName().equals(name))
                throw new FileNotFoundException("无效文件名");
            File root = rootFor(getContext(), kind).getCanonicalFile();
            File file = new File(root, name).getCanonicalFile();
            // Canonical paths also catch ".." and symbolic links: a name of ".." resolves to the
            // folder above root, whose parent is not root.
            if (!file.getParentFile().equals(root) || (mustExist && !file.isFile()))
                throw new FileNotFoundException("文件不存在");
            return file;
        } catch (IOException e) {
            // Canonicalizing can fail with an IOException; rethrowing it keeps to the one
            // exception type that openFile declares.
            throw new FileNotFoundException(e.getMessage());
        }
    }
    private static File rootFor(Context context, String kind) {
        File dir;
        if ("updates".equals(kind)) dir = new File(context.getFilesDir(), "updates");
        else if ("camera".equals(kind)) dir = new File(context.getCacheDir(), "camera");
        else throw new SecurityException("不允许的文件类型");
        // The folder is created on first use; if it can't be made, an unchecked exception is
        // thrown.
        if (!dir.exists() && !dir.mkdirs())
            throw new IllegalStateException("无法创建文件目录");
        return dir;
    }

    public static Uri uriForFile(Context context, String kind, File file) throws IOException {
        File root = rootFor(context, kind).getCanonicalFile();
        File child = file.getCanonicalFile();
        // Only direct children of the folder pass; a file in a subfolder is refused.
        if (!child.getParentFile().equals(root)) throw new SecurityException("文件不在允许目录中");
        return new Uri.Builder()
                .scheme("content")
                .authority(context.getPackageName() + ".files")
                .appendPath(kind)
                .appendPath(child.getName())
                .build();
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // The provider refuses to attach if it is exported or lacks URI grants.
        if (info.exported || !info.grantUriPermissions)
            throw new SecurityException("文件提供器配置不安全");
        authority = info.authority;
        super.attachInfo(context, info);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        try {
            // The type is chosen from the kind alone, without looking at the file's name or
            // contents.
            return "updates".equals(kindFor(uri))
                    ? "application/vnd.android.package-archive"
                    : "image/jpeg";
        } catch (FileNotFoundException e) {
            // getType can't throw a checked exception, so a bad URI becomes an
            // IllegalArgumentException.
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String kind = kindFor(uri);
        if ("r".equals(mode))
            return ParcelFileDescriptor.open(resolve(uri, true), ParcelFileDescriptor.MODE_READ_ONLY);
        if (!"w".equals(mode) && !"wt".equals(mode) && !"wa".equals(mode)
                && !"rw".equals(mode) && !"rwt".equals(mode))
            throw new FileNotFoundException("不支持的文件模式");
        if (!"camera".equals(kind)) throw new FileNotFoundException("安装包只允许读取");
        // Modes "rw" and "rwt" open read-write, while the others open write-only. Every write mode
        // creates a missing file.
        int access = mode.startsWith("rw")
                ? ParcelFileDescriptor.MODE_READ_WRITE
                : ParcelFileDescriptor.MODE_WRITE_ONLY;
        access |= ParcelFileDescriptor.MODE_CREATE;
        // "w", "wt" and "rwt" truncate the file. "rw" and "wa" keep what it holds, and "wa"
        // appends.
        if (mode.contains("t") || "w".equals(mode)) access |= ParcelFileDescriptor.MODE_TRUNCATE;
        if ("wa".equals(mode)) access |= ParcelFileDescriptor.MODE_APPEND;
        // The file doesn't have to exist, so a new camera file can be created.
        return ParcelFileDescriptor.open(resolve(uri, false), access);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            // A camera file may not exist yet; File.length then reports 0 for its size.
            boolean mustExist = !"camera".equals(kindFor(uri));
            File file = resolve(uri, mustExist);
            MatrixCursor cursor = new MatrixCursor(new String[]{ OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
            cursor.addRow(new Object[]{ file.getName(), file.length() });
            return cursor;
        } catch (FileNotFoundException e) {
            // A bad or missing file yields an empty cursor with the same columns instead of an
            // exception.
            return new MatrixCursor(new String[]{ OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
