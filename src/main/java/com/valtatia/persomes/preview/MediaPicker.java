/*
 * Builds the gallery request for several photos and videos and reads the chosen items back.
 */
package com.valtatia.persomes.preview;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

final class MediaPicker {
    static final int LIMIT = 100;

    private MediaPicker() {}

    /** The system photo picker (API 33 and up) where it resolves, else the document picker, both for many images and videos. */
    static Intent gallery(Context context) {
        if (Build.VERSION.SDK_INT >= 33) {
            Intent picker = new Intent(MediaStore.ACTION_PICK_IMAGES).putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, Math.min(LIMIT, MediaStore.getPickImagesMaxLimit()));
            if (picker.resolveActivity(context.getPackageManager()) != null) return picker;
        }
        return new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"}).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    }

    /** The chosen items: the clip data when several were picked, else the single data URI. */
    static List<Uri> selected(Intent data) {
        List<Uri> out = new ArrayList<>();
        ClipData clip = data == null ? null : data.getClipData();
        if (clip != null) for (int index = 0; index < clip.getItemCount(); index++) if (clip.getItemAt(index).getUri() != null) out.add(clip.getItemAt(index).getUri());
        if (out.isEmpty() && data != null && data.getData() != null) out.add(data.getData());
        return out;
    }
}
