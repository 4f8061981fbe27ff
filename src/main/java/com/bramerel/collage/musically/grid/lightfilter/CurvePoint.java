package com.bramerel.collage.musically.grid.lightfilter;

/**
 * A control point of a tone curve: input x maps to output y, both 0 to 255.
 */
public class CurvePoint {
    /**
     * Public and unchecked; keeping the 0 to 255 range is up to the caller.
     */
    public int x;
    public int y;

    public CurvePoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
