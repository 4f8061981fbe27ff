/*
 * Small helpers for image screens: a size bound taken from the display, the decode cache folder
 * and a title typeface.
 */
package com.bramerel.collage.musically.grid.collage;

import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.bramerel.collage.musically.grid.crop.ImageDecoder;

import java.io.File;

public class ImageUtils {
    /**
     * The screen's longer side divided by divider, capped at maxSize.
     */
    public static int calculateMaxSize(Context context, int divider, float maxSize) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Integer division comes before the cap: a 1080x1920 screen with divider 2 gives 960, and
        // a maxSize of 800 then gives 800; a divider of 0 throws.
        int screenSize = Math.max(metrics.widthPixels, metrics.heightPixels) / divider;
        return (int) Math.min(screenSize, maxSize);
    }

    /** Makes the cache folder that ImageDecoder.getDirectoryPath names. */
    public static void prepareImageCache(Context context) {
        new File(ImageDecoder.getDirectoryPath(context)).mkdirs();
    }

    public static void applyTitleFont(Context context, TextView textView) {
        textView.setTypeface(Typeface.create("serif", Typeface.BOLD_ITALIC));
    }
}
