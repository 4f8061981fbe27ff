package com.bramerel.collage.musically.grid.collage;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.Log;

import com.bramerel.collage.musically.grid.storage.StorageHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SaveUtils {
    /**
     * Told by the save screen once the saved image is found on disk.
     */
    public static void onImageSaved(String path) {
        Log.i("SaveUtils", "Image saved: " + path);
    }

    /**
     * Writes the bitmap as a JPEG in the app's storage folder and adds it to the media store.
     * Returns its path, or null when it could not be written.
     */
    public static String saveImage(Context context, Bitmap bitmap) {
        File folder = new File(StorageHelper.getStoragePath(context));
        folder.mkdirs();
        // Names differ between saves made in different milliseconds.
        File file = new File(folder, "collage_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 of 100. Only a failed open, write or close returns null; the compress
            // result is not checked.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // DATE_MODIFIED is in seconds and lastModified in milliseconds, hence the / 1000.
        values.put(MediaStore.Images.Media.DATE_MODIFIED, file.lastModified() / 1000);
        // The insert's result is not checked: the path is returned even if the media store rejects
        // the row.
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file.getAbsolutePath();
    }
}
