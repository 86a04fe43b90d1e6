/*
 * Serves downloaded installer APKs read-only through content URIs whose path is a 64-character
 * lowercase hex id followed by a file name ending in .apk. resolve validates both segments; only
 * the id chooses the file through TvUpdates.file, and the name is just echoed back as the display
 * name. openFile and query both go through resolve, and any write operation throws.
 */
package ru.melredor.orbita;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/** Provides the private installer APK without exposing it as a public file. */
public final class TvUpdateProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return TvUpdates.APK_TYPE; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is accepted, so "rw" or "w" is refused even when the file
        // exists.
        File file = resolve(uri); if (!"r".equals(mode) || file == null) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        File file = resolve(uri); if (file == null || !file.isFile()) return null;
        // Without a projection, the cursor reports the display name and size, the columns a
        // document picker reads.
        String[] columns = projection == null ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
        MatrixCursor cursor = new MatrixCursor(columns); MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : columns) if (OpenableColumns.DISPLAY_NAME.equals(column)) row.add(uri.getLastPathSegment());
        else if (OpenableColumns.SIZE.equals(column)) row.add(file.length()); else row.add(null);
        return cursor;
    }
    private File resolve(Uri uri) { List<String> parts = uri.getPathSegments();
        // For example, "/<64 hex chars>/app-1.apk" passes; uppercase hex, a third segment, or a
        // name starting with a dot is rejected.
        if (parts.size() != 2 || !parts.get(0).matches("[0-9a-f]{64}") || !parts.get(1).matches("[a-zA-Z0-9][a-zA-Z0-9._-]*\\.apk")) return null;
        return TvUpdates.file(getContext(), parts.get(0)); }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String where, String[] args) { throw new UnsupportedOperationException(); }
}
