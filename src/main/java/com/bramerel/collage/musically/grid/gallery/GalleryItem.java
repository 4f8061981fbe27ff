package com.bramerel.collage.musically.grid.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.bramerel.collage.musically.grid.crop.ImageDecoder;

/**
 * One image of the gallery, known by its file path. Bitmaps are decoded from the path and turned
 * upright by the file's EXIF orientation.
 */
public class GalleryItem implements Parcelable {
    private final String path;
    private Bitmap cachedThumbnail;

    public GalleryItem(Context context, int orientation, String path) {
        this.path = path;
    }

    public GalleryItem(Context context, String name, int count, boolean isAlbum, long id, int orientation) {
        this(context, name, count, isAlbum, id, orientation, null);
    }

    public GalleryItem(Context context, String name, int count, boolean isAlbum, long id, int orientation,
                       String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public Bitmap getBitmap() {
        // Decodes again on every call; nothing is cached.
        return ImageDecoder.decodeUpright(path, ImageDecoder.MAX_SIZE);
    }

    /** Decodes the image within size and keeps it as the cached thumbnail. */
    public Bitmap getThumbnail(int size) {
        // Replaces the previous thumbnail, even when this decode returns null.
        cachedThumbnail = ImageDecoder.decodeUpright(path, size);
        return cachedThumbnail;
    }

    /** The last thumbnail getThumbnail made, or null. */
    public Bitmap getCachedThumbnail() {
        return cachedThumbnail;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the path goes through the parcel; a restored item starts without a cached
        // thumbnail.
        dest.writeString(path);
    }

    public static final Creator<GalleryItem> CREATOR = new Creator<GalleryItem>() {
        @Override
        public GalleryItem createFromParcel(Parcel source) {
            // No Context and orientation 0, because this constructor keeps only the path.
            return new GalleryItem(null, 0, source.readString());
        }

        @Override
        public GalleryItem[] newArray(int size) {
            return new GalleryItem[size];
        }
    };
}
