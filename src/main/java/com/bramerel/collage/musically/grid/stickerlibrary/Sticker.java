package com.bramerel.collage.musically.grid.stickerlibrary;

/**
 * One sticker of the gallery: its drawable, or a file when fromFile, and its pick state.
 */
public class Sticker {
    public int resId;
    /** 1 while picked in the gallery, else 0. */
    public int selected;
    public boolean loaded;
    public boolean fromFile;
    public String filePath;

    /**
     * A new sticker is unpicked, not loaded and not from a file.
     */
    public Sticker(int resId) {
        this.resId = resId;
    }
}
