/*
 * Content provider that serves camera capture files stored in cache/captures under the authority
 * package name plus ".captures". create makes an empty file with a random name and returns its
 * content URI. owns checks the URI's exact shape, file maps it back to disk, and discard revokes
 * grants and deletes the file. query and openFile serve only URIs that pass owns, and every other
 * write operation is unsupported.
 */
package com.valtatia.persomes.preview;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public final class CaptureProvider extends ContentProvider {
    static Uri create(Context context) throws IOException {
        File folder = new File(context.getCacheDir(), "captures");
        // isDirectory is checked again because mkdirs returns false when the folder appears
        // between the two calls.
        if (!folder.isDirectory() && !folder.mkdirs() && !folder.isDirectory())
            throw new IOException("Kamera alanı açılamadı.");
        File[] old = folder.listFiles();
        // Each create deletes capture files older than 172,800,000 ms, which is 48 hours. Names
        // outside the capture pattern are left alone.
        if (old != null)
            for (File item : old)
                if (item.getName().matches("[a-f0-9]{32}\\.jpg") && item.lastModified() < System.currentTimeMillis() - 172_800_000)
                    item.delete();
        // A UUID without hyphens is 32 lowercase hex characters, which is the pattern owns
        // requires.
        File file = new File(folder, UUID.randomUUID().toString().replace("-", "") + ".jpg");
        // If a file with that name already exists, create fails rather than reusing it.
        if (!file.createNewFile()) throw new IOException();
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + ".captures")
                .appendPath("capture")
                .appendPath(file.getName())
                .build();
    }

    /**
     * Rejects query strings, fragments and any path other than /capture/ followed by 32 hex
     * characters and .jpg. This means the last segment cannot hold a path separator.
     */
    static boolean owns(Context context, Uri uri) {
        return uri != null
                && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                && (context.getPackageName() + ".captures").equals(uri.getAuthority())
                && uri.getQuery() == null
                && uri.getFragment() == null
                && uri.getPath() != null
                && uri.getPath().matches("/capture/[a-f0-9]{32}\\.jpg");
    }

    static File file(Context context, Uri uri) throws FileNotFoundException {
        if (!owns(context, uri))
            throw new FileNotFoundException("Kamera dosyası geçersiz.");
        File file = new File(new File(context.getCacheDir(), "captures"), uri.getLastPathSegment());
        if (!file.isFile()) throw new FileNotFoundException();
        return file;
    }

    static void discard(Context context, Uri uri) {
        if (!owns(context, uri)) return;
        // Both read and write grants are revoked before the delete, and a missing file is ignored.
        context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            file(context, uri).delete();
        } catch (IOException ignored) {}
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // URIs not produced by create raise SecurityException instead of returning a type.
        if (!owns(getContext(), uri)) throw new SecurityException();
        return "image/jpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        File file;
        try {
            file = file(getContext(), uri);
        } catch (IOException ignored) {
            // An invalid URI or a missing file yields a null cursor.
            return null;
        }
        // Without a projection, the cursor returns the display name and size. Columns it does not
        // know get null.
        String[] columns = projection == null ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] row = new Object[columns.length];
        for (int index = 0; index < columns.length; index++) {
            row[index] = OpenableColumns.DISPLAY_NAME.equals(columns[index])
                    ? "Fotoğraf-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date(file.lastModified())) + ".jpg"
                    : OpenableColumns.SIZE.equals(columns[index]) ? file.length() : null;
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only these five modes are accepted, so append modes such as "wa" are refused.
        if (!Arrays.asList("r", "w", "wt", "rw", "rwt").contains(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file(getContext(), uri), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Files come only from create, so the content operations of insert, update and delete are not
     * supported.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
