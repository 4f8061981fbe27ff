package com.bramerel.collage.musically.grid.helper;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

/**
 * Turns a gallery pick into a file path and tells the callback.
 */
public class ImageSource {
    public String imagePath;
    private final Activity activity;
    private ImageSelectedCallback callback;

    public interface ImageSelectedCallback {
        void onImageSelected();
    }

    public ImageSource(Activity activity) {
        this.activity = activity;
    }

    public void setImageSelectedCallback(ImageSelectedCallback callback) {
        this.callback = callback;
    }

    /**
     * Reads the picked uri: a file uri gives its path, a content uri the media store's _data.
     * The callback runs only when a path was found.
     */
    public void handleResult(Intent data) {
        Uri uri = data == null ? null : data.getData();
        // Cleared first so a failed pick leaves no path from an earlier one.
        imagePath = null;
        if (uri != null && "file".equals(uri.getScheme())) {
            imagePath = uri.getPath();
        } else if (uri != null) {
            Cursor cursor = activity.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // A null column value counts as no path, and the callback is skipped.
                    imagePath = cursor.getString(0);
                }
                // Closed whether or not a row came back.
                cursor.close();
            }
        }
        if (imagePath != null && callback != null) {
            callback.onImageSelected();
        }
    }
}
