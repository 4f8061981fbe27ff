package com.bramerel.collage.musically.grid.tilt;

/**
 * The tilt-shift focus: its shape, its centre as fractions of the image's width and height, and
 * its radius (half-height for LINEAR) as a fraction of the image's shorter side.
 */
public class TiltSettings {
    public enum TiltMode {
        NONE, RADIAL, LINEAR;

        /**
         * The declaration position, NONE 0, RADIAL 1, LINEAR 2; reordering the constants changes
         * the index.
         */
        public int getIndex() {
            return ordinal();
        }
    }

    public TiltMode mode = TiltMode.RADIAL;
    public float x = 0.5f;
    public float y = 0.5f;
    public float radius = 0.3f;

    public TiltSettings copy() {
        TiltSettings copy = new TiltSettings();
        copy.mode = mode;
        copy.x = x;
        copy.y = y;
        copy.radius = radius;
        return copy;
    }
}
