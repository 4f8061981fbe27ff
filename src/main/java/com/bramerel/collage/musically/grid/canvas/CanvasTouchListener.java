package com.bramerel.collage.musically.grid.canvas;

/**
 * Told when an item on the editing canvas is touched.
 */
public interface CanvasTouchListener {
    void onEventSelected(CanvasEvent canvasEvent);

    /**
     * Called by CanvasItem.notifySelected after the item is selected and its siblings cleared.
     */
    void onItemSelected(CanvasItem canvasItem);
}
