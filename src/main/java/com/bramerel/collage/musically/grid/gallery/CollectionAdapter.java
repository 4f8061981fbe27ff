/*
 * Shows gallery images as a grid with one thumbnail per item, and passes taps on the thumbnail,
 * share and delete buttons to an ItemActionListener. onCreateViewHolder inflates a cell and wires
 * its click handlers once. onBindViewHolder then starts an asynchronous bitmap load for the item
 * at that position. The item list is the one passed to the constructor, not a copy, so removeItem
 * changes the caller's list, and the caller must notify the adapter afterwards.
 */
package com.bramerel.collage.musically.grid.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bramerel.collage.musically.grid.adfree.BitmapLoadTask;
import com.bramerel.collage.musically.grid.collage.ImageUtils;
import com.bramerel.editor.square.collage.maker.R;

import java.util.List;

public class CollectionAdapter extends RecyclerView.Adapter {

    private List<GalleryItem> items;
    private Context context;

    private int thumbSize;

    private ItemActionListener listener;

    /**
     * Decoded once per adapter and shown in every cell until that cell's load finishes.
     */
    private final Bitmap emptyBitmap;

    public CollectionAdapter(Context context, List<GalleryItem> items) {
        this.items = items;
        this.context = context;
        emptyBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.empty_photo);
        this.thumbSize = ImageUtils.calculateMaxSize(context, 1, 1500.0F);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    /**
     * A task is created only when BitmapLoadTask.startNewLoad returns true for this key and view.
     * The view first gets an AsyncDrawable that wraps emptyBitmap and the task, so the placeholder
     * shows while the task, started with execute(id), loads the image at thumbSize.
     */
    public void loadThumbnail(long id, ImageView imv, GalleryItem galleryItem) {
        if (BitmapLoadTask.startNewLoad(id, imv)) {
            BitmapLoadTask task = new BitmapLoadTask(context, imv, galleryItem, false, thumbSize);
            imv.setImageDrawable(new BitmapLoadTask.AsyncDrawable(context.getResources(), emptyBitmap, task));
            task.execute(id);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((CollectionViewHolder) holder, position);
    }

    public void bindItem(CollectionViewHolder viewHolder, int position) {
        GalleryItem item = items.get(position);
        // The adapter position, not an image id, is passed as the load key.
        loadThumbnail(position, viewHolder.thumbnail, item);
    }

    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    public CollectionViewHolder newViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot set to false lets the RecyclerView attach the cell itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_collection, parent, false);
        return new CollectionViewHolder(view);
    }

    public void removeItem(int position) {
        // Only the list changes and no notify call is made here, so the caller must refresh the
        // view, as the delete dialog does with notifyDataSetChanged.
        items.remove(position);
    }

    /**
     * The holder is an inner class, not a static one, so its handlers read the adapter's current
     * listener and items when a click happens. A listener set after the holders exist still
     * receives their clicks.
     */
    public class CollectionViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        ImageButton shareButton;
        ImageButton deleteButton;

        public CollectionViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.item_collection_thumbnail);
            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks made before setListener is called are dropped.
                    if (listener != null) {
                        listener.onItemClick(view, getAdapterPosition());
                    }
                }
            });
            shareButton = (ImageButton) itemView.findViewById(R.id.imb_collection_share);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        int index = getAdapterPosition();
                        // getAdapterPosition returns a negative value while the holder has no
                        // bound position, for example right after a removal and before the next
                        // layout. The range check keeps items.get from throwing.
                        if (index >= 0 && index < items.size()) {
                            // selected image
                            GalleryItem image = items.get(index);
                            listener.onShareClick(view, getAdapterPosition(), image.getPath());
                        }
                    }
                }
            });

            deleteButton = (ImageButton) itemView.findViewById(R.id.imb_collection_delete);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        int index = getAdapterPosition();
                        // Same guard as the share button: a negative or out-of-range position
                        // skips the callback.
                        if(index >= 0 && index < items.size()) {
                            // delete image
                            GalleryItem image = items.get(index);
                            listener.onDeleteClick(view, getAdapterPosition(), image.getPath());
                        }
                    }
                }
            });
        }
    }

    public interface ItemActionListener {
        void onItemClick(View view, int position);

        void onDeleteClick(View view, int position, String imagePath);

        void onShareClick(View view, int position, String imagePath);
    }
}
