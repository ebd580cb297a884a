/*
 * Shares a downloaded update APK with the package installer, read-only, under a content URI.
 */
package com.valtatia.persomes.preview;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class UpdateApkProvider extends ContentProvider {
    static final String TYPE = "application/vnd.android.package-archive";

    /** The private folder of update APKs; it lives in files/, so it survives restarts. */
    static File directory(Context context) throws IOException {
        File folder = new File(context.getFilesDir(), "updates");
        // Checking isDirectory again after a failed mkdirs accepts a folder that was created in
        // the meantime.
        if (!folder.isDirectory() && !folder.mkdirs() && !folder.isDirectory())
            throw new IOException("Güncelleme alanı açılamadı.");
        return folder;
    }

    static Uri uri(Context context, File file) throws IOException {
        // File.equals compares path names, so the file must be built from the same directory path
        // that directory() returns.
        if (!directory(context).equals(file.getParentFile()) || !file.getName().endsWith(".apk"))
            throw new FileNotFoundException("Güncelleme dosyası geçersiz.");
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(context.getPackageName() + ".updates")
                .appendPath("apk").appendPath(file.getName()).build();
    }

    private static File file(Context context, Uri uri) throws IOException {
        // Mirrors uri(): the authority must match, there must be exactly two segments, the first
        // must be "apk" and the name must end in .apk.
        if (uri == null || !(context.getPackageName() + ".updates").equals(uri.getAuthority()) || uri.getPathSegments().size() != 2
                || !"apk".equals(uri.getPathSegments().get(0)) || !uri.getLastPathSegment().endsWith(".apk"))
            throw new FileNotFoundException("Güncelleme dosyası geçersiz.");
        // The name is resolved only inside the updates folder.
        File file = new File(directory(context), uri.getLastPathSegment());
        if (!file.isFile()) throw new FileNotFoundException();
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports the APK type, without checking that it is valid.
        return TYPE;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        File file;
        try {
            file = file(getContext(), uri);
        } catch (IOException ignored) {
            // An invalid or missing file yields a null cursor rather than an exception.
            return null;
        }
        // With no projection, the cursor has a name column and a size column. Any other requested
        // column gets null; for example, {DISPLAY_NAME, "x"} gives {name, null}.
        String[] columns = projection == null ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] row = new Object[columns.length];
        for (int index = 0; index < columns.length; index++)
            row[index] = OpenableColumns.DISPLAY_NAME.equals(columns[index]) ? file.getName() : OpenableColumns.SIZE.equals(columns[index]) ? file.length() : null;
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only mode "r" opens the file; "w" or "rw" is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        try {
            return ParcelFileDescriptor.open(file(getContext(), uri), ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            // openFile may throw only FileNotFoundException, so a failure to open the folder is
            // rewrapped with its message.
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
