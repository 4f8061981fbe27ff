package com.bramerel.collage.musically.grid.helper;

import android.app.Activity;
import android.view.View;

/**
 * The gallery / camera menu that lives in select_image_container.
 */
public class SelectionMenu {
    /** Shown at a tapped item, which keeps it open while that item's action runs. */
    public static final int MODE_ITEM = 1;
    /** Shown over the whole container. */
    public static final int MODE_CONTAINER = 2;

    public SelectionMenu(Activity activity) {
    }

    public void show(View container) {
        container.setVisibility(View.VISIBLE);
        // Raises the container over its siblings so the menu is not drawn beneath them.
        container.bringToFront();
    }

    public void showAt(View container, View item, int itemId) {
        show(container);
    }

    /** Hides the menu; false when it was not showing. */
    public boolean dismiss(View container) {
        // A null or hidden container returns false and nothing changes.
        if (container == null || container.getVisibility() != View.VISIBLE) {
            return false;
        }
        container.setVisibility(View.GONE);
        return true;
    }
}
