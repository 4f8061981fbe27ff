package com.bramerel.collage.musically.grid.gallery;

import java.util.ArrayList;
import java.util.List;

/**
 * One media-store bucket: its images' ids, orientations and paths, kept parallel, and the items
 * built from them.
 */
public class Album {
    public int bucketId;
    public String name;
    public long coverId;
    /**
     * imageIds, orientations and paths share indexes, so add to all three together.
     */
    public List<Long> imageIds = new ArrayList<Long>();
    public List<Integer> orientations = new ArrayList<Integer>();
    public List<String> paths = new ArrayList<String>();
    public List<GalleryItem> items = new ArrayList<GalleryItem>();
}
