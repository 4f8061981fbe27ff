package com.bramerel.collage.musically.grid.canvas;

/**
 * A touch event on the canvas, for CanvasTouchListener.onEventSelected; stickers send none.
 */
public class CanvasEvent {
}
