package com.bramerel.collage.musically.grid.helper;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.bramerel.collage.musically.grid.stickerlibrary.NavItem;

/**
 * The hook for a frame and sticker add-on. This build has none, so every answer is null and the
 * callers fall back to their own screens and sticker groups.
 */
public class FrameHelper {
    public static Class getFrameActivityClass() {
        return null;
    }

    public static View getFrameButton(Activity activity) {
        return null;
    }

    /**
     * null, not an empty array, so callers must check for null before indexing.
     */
    public static int[][] getStickerGroups() {
        return null;
    }

    public static NavItem[] getNavItems(Context context) {
        return null;
    }
}
