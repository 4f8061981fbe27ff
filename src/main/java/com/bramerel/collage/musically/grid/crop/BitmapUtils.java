package com.bramerel.collage.musically.grid.crop;

import android.graphics.BitmapFactory;
import android.graphics.Point;

import java.io.File;

public class BitmapUtils {
    /**
     * The image's size scaled down to fit maxSize on its longer side, or null when the file cannot
     * be read as an image.
     */
    public static Point getImageSize(File file, int maxSize) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads only the header, so no pixels are allocated.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        // Never scales up: 4000x3000 with maxSize 1000 gives scale 0.25 and 1000x750, while
        // 800x600 stays as it is.
        float scale = Math.min(1f, maxSize / (float) Math.max(bounds.outWidth, bounds.outHeight));
        return new Point(Math.round(bounds.outWidth * scale), Math.round(bounds.outHeight * scale));
    }
}
