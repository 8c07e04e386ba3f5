/*
 * Serves files in cacheDir/sgf to other apps as read-only content. openFile returns a read-only
 * descriptor and query returns the display name and size, both after fileFor has resolved and
 * checked the URI's last path segment. getType returns the SGF type for every URI, and insert,
 * update and delete do nothing.
 */
package com.fenlalia.go;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 暴露 cacheDir/sgf 下的棋谱给其他 App 只读访问。
 */
public class SgfProvider extends ContentProvider {
    static final String AUTHORITY = "com.fenlalia.go.sgf";

    @Override
    public boolean onCreate() {
        return true;
    }

    // query 和 openFile 共用同一份路径校验。
    // 文件名只能落在 cacheDir/sgf 这个父目录之下，其他任何路径都拒绝。
    private File fileFor(Uri uri) throws FileNotFoundException {
        String rawName = uri.getLastPathSegment();
        if (rawName == null || rawName.length() == 0) {
            throw new FileNotFoundException("缺少文件名");
        }
        // The segment is decoded before the check, so an encoded name like "..%2Fx" becomes "../x"
        // and is caught by the canonical path test.
        String name = Uri.decode(rawName);
        File dir = new File(getContext().getCacheDir(), "sgf");
        File file = new File(dir, name);
        try {
            String canonical = file.getCanonicalPath();
            // The trailing separator makes a sibling such as cacheDir/sgf2, or the directory
            // itself, fail the prefix test.
            String parent = dir.getCanonicalPath() + File.separator;
            if (!canonical.startsWith(parent)) {
                throw new FileNotFoundException("非法路径");
            }
        } catch (Exception e) {
            // An IOException from getCanonicalPath is reported the same way as a rejected path.
            throw new FileNotFoundException("非法路径");
        }
        // Directories and files that do not exist are rejected with their name as the message.
        if (!file.isFile()) {
            throw new FileNotFoundException(name);
        }
        return file;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // 只允许以 "r" 只读模式打开。
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("只读");
        }
        File file = fileFor(uri);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        try {
            File file = fileFor(uri);
            MatrixCursor cursor = new MatrixCursor(
                    new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        } catch (Exception ignored) {
            // Any failure, including a rejected path, yields a null cursor rather than an
            // exception.
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return "application/x-go-sgf";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are never accepted: insert returns null and delete and update report zero rows.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }
}
