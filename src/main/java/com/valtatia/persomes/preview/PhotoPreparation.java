/*
 * Shrinks JPEG, HEIC and HEIF photos into a smaller JPEG before sending. It reads the bounds,
 * decodes with power-of-two subsampling, scales the longest edge to at most 2048, applies the EXIF
 * orientation and writes at quality 85. It returns true only when a smaller destination file was
 * written; false means the source should be sent as is. Calls are serialized by the class lock.
 */
package com.valtatia.persomes.preview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

final class PhotoPreparation {
    static final int MAX_EDGE = 2048;

    static synchronized boolean prepare(File source, File destination, String mime,
                                        boolean forceOriginal) throws IOException {
        // Returns false without touching the destination when the original is forced or the type
        // is not JPEG, HEIC or HEIF.
        if (forceOriginal || (!"image/jpeg".equals(mime) && !"image/heic".equals(mime)
                && !"image/heif".equals(mime))) return false;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getAbsolutePath(), bounds);
        // Unreadable images and images with an edge over 100000 are rejected instead of decoded.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 100_000
                || bounds.outHeight > 100_000) {
            throw new IOException("Fotoğraf açılamadı. Orijinal olarak gönderebilirsiniz.");
        }
        int largestEdge = Math.max(bounds.outWidth, bounds.outHeight);
        // An image with both edges at most 2048 and at most 350000 bytes is already small enough.
        if (largestEdge <= MAX_EDGE && source.length() <= 350_000L) return false;

        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = 1;
        decode.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Doubles the sample size while half the longest edge is still at least 2048 or the
        // decoded pixels exceed 6 million. For 8000x6000 this goes 1, 2, 4 and decodes about
        // 2000x1500.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (decode.inSampleSize * 2) >= MAX_EDGE
                || (long) (bounds.outWidth / decode.inSampleSize) * (bounds.outHeight / decode.inSampleSize)
                > 6_000_000L) decode.inSampleSize *= 2;

        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(source.getAbsolutePath(), decode);
            if (bitmap == null) throw new IOException("Fotoğraf hazırlanamadı. Orijinal olarak gönderebilirsiniz.");
            // Brings the longest edge down to 2048; a 3000x2000 decode becomes 2048x1365.
            double scale = Math.min(1d, (double) MAX_EDGE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            if (scale < 1d) {
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                        Math.max(1, (int) Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, (int) Math.round(bitmap.getHeight() * scale)), true);
                // The scaled bitmap can be the same instance, so the source is recycled only when
                // a new one was made.
                if (scaled != bitmap) {
                    bitmap.recycle();
                    bitmap = scaled;
                }
            }

            Matrix matrix = new Matrix();
            try {
                ExifInterface exif = new ExifInterface(source.getAbsolutePath());
                switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL)) {
                    case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
                    case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
                    case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(270); break;
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
                    // Transpose and transverse are a rotation followed by a horizontal mirror.
                    case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
                    case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(270); matrix.postScale(-1, 1); break;
                    default: break;
                }
            } catch (IOException ignored) {
                // A malformed optional metadata block must not discard a valid photo.
            }
            if (!matrix.isIdentity()) {
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
                if (rotated != bitmap) {
                    bitmap.recycle();
                    bitmap = rotated;
                }
            }

            try (OutputStream stream = new FileOutputStream(destination)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream)) {
                    throw new IOException("Fotoğraf hazırlanamadı.");
                }
            }
            // Never replace the original with a copy that is not smaller.
            if (destination.length() >= source.length()) {
                destination.delete();
                return false;
            }
            return true;
        } finally {
            // Recycles whichever bitmap is current, including on an exception; the same-instance
            // checks above keep this from freeing a bitmap twice.
            if (bitmap != null) bitmap.recycle();
        }
    }
}
