package com.bramerel.collage.musically.grid.canvas;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * The base view of the items placed on the editing canvas; one item at a time is selected, and
 * the selection is reported to the listener.
 */
public class CanvasItem extends View {
    protected CanvasTouchListener touchListener;

    public CanvasItem(Context context) {
        super(context);
    }

    public void setTextAndStickerSelectedListener(CanvasTouchListener listener) {
        this.touchListener = listener;
    }

    /** Selects this item, clears the selection of the other items beside it, tells the listener. */
    protected void notifySelected() {
        ViewGroup parent = (ViewGroup) getParent();
        // The null check sits in the loop condition, so a detached item skips the clearing but is
        // still selected below.
        for (int i = 0; parent != null && i < parent.getChildCount(); i++) {
            // Only CanvasItem siblings are cleared; other views in the parent keep their selected
            // state.
            if (parent.getChildAt(i) instanceof CanvasItem) {
                parent.getChildAt(i).setSelected(false);
            }
        }
        setSelected(true);
        if (touchListener != null) {
            touchListener.onItemSelected(this);
        }
    }
}
