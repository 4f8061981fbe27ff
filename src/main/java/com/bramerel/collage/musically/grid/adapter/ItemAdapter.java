package com.bramerel.collage.musically.grid.adapter;

import android.support.v7.widget.RecyclerView;

/**
 * A RecyclerView adapter whose highlighted item can be cleared.
 */
public abstract class ItemAdapter extends RecyclerView.Adapter {
    /**
     * Called to clear the highlighted item; each subclass decides how it redraws.
     */
    public abstract void resetSelection();
}
