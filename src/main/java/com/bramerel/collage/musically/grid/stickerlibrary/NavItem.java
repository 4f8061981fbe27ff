package com.bramerel.collage.musically.grid.stickerlibrary;

/**
 * One category of the sticker drawer.
 */
public class NavItem {
    public String title;
    public int iconRes;
    public int id;
    /** Shows the 'new' badge. */
    public boolean isNew;

    /**
     * isNew starts false; set it after construction to show the badge.
     */
    public NavItem(String title, int iconRes, int id) {
        this.title = title;
        this.iconRes = iconRes;
        this.id = id;
    }
}
