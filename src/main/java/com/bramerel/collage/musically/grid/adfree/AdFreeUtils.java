package com.bramerel.collage.musically.grid.adfree;

import android.content.Context;

/**
 * Purchase check for the ad-free upgrade. It only reads the stored flag; this build sells nothing,
 * so nothing sets it and the answer is "not ad-free".
 */
public class AdFreeUtils {
    public static boolean isAdFree(Context context) {
        // Reads the private "adfree" preferences; a missing key counts as not ad-free.
        return context.getSharedPreferences("adfree", Context.MODE_PRIVATE).getBoolean("ad_free", false);
    }
}
