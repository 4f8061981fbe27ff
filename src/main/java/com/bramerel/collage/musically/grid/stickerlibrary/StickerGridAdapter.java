/*
 * Supplies sticker thumbnails to a GridView, decoding each sticker's drawable resource at reduced
 * size on an AsyncTask while a shared placeholder bitmap is shown. Each cell's ImageView holds an
 * AsyncDrawable that weakly references the task loading it, and needsReload and getLoadTask read
 * that link. A recycled cell asked for another sticker cancels the old load, and a finished task
 * sets its bitmap only if the view still points to it. getView also shows or hides the selection
 * badge from each sticker's selected count. setStickers swaps the backing array without notifying,
 * so the caller follows it with notifyDataSetChanged.
 */
package com.bramerel.collage.musically.grid.stickerlibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bramerel.editor.square.collage.maker.R;

import java.lang.ref.WeakReference;

public class StickerGridAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    /**
     * Reassigned on every getView call and only read within that call.
     */
    GridViewHolder holder;
    Sticker[] stickers;
    BitmapFactory.Options decodeOptions;
    GridView gridView;
    Bitmap placeholder;

    public StickerGridAdapter(Context context, Sticker[] stickers,GridView gridView) {
        decodeOptions = new BitmapFactory.Options();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.gridView = gridView;
        // Decoded once here and shared by every AsyncDrawable as the image shown until a load
        // finishes.
        placeholder = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.empty_photo);
        this.context = context;
        // A sample size of 2 halves width and height, so a 200x200 resource decodes to 100x100, a
        // quarter of the pixels.
        decodeOptions.inSampleSize = 2;
        this.stickers = stickers;
    }

    // returns false if the view is already loading this id; cancels a task for another id
    public static boolean needsReload(long stickerID, ImageView view) {
        BitmapLoadTask task = getLoadTask(view);
        if (task != null) {
            // loadedId is set only in doInBackground, so 0 means the task has not started yet.
            // Example: a view whose running task loads id 3 returns false when asked for 3, but is
            // cancelled and returns true when asked for 7.
            if (task.loadedId == 0 || task.loadedId != stickerID) {
                // cancel previous task, IDs do not match
                task.cancel(true);
            } else {
                // IDs match, already loaded
                return false;
            }
        }

        return true;
    }

    private static BitmapLoadTask getLoadTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                // getWorker returns null once the task has been garbage-collected, which this
                // method passes on.
                return asyncDrawable.getWorker();
            }
        }
        return null;
    }

    public Sticker getSticker(int position) {
        return stickers[position];
    }

    public void loadBitmap(long stickerID, ImageView imageView, int resID) {
        // check for pre-existing task
        if (needsReload(stickerID, imageView)) {
            // start a new task
            BitmapLoadTask task = new BitmapLoadTask(imageView, context.getResources(), resID);
            // The placeholder drawable carries the task link, so it must be set on the view before
            // execute for needsReload and onPostExecute to find it.
            AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(), placeholder, task);
            imageView.setImageDrawable(asyncDrawable);
            task.execute(stickerID);
        }
    }

    public void setStickers(Sticker[] stickers) {
        this.stickers = stickers;
    }

    @Override
    public int getCount() {
        return stickers.length;
    }

    @Override
    public Object getItem(int position) {
        return getSticker(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, which loadBitmap receives as stickerID.
        return position;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell already carries its holder in the tag, so the lookups are skipped.
        if (convertView == null) {
            // inflate grid item layout view
            convertView = this.inflater.inflate(R.layout.item_sticker_grid, null);
            holder = new GridViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.imageView);
            holder.selectionBadge = (ImageView) convertView.findViewById(R.id.image_view_item_selected);
            convertView.setTag(holder);
        } else {
            holder = (GridViewHolder) convertView.getTag();
        }

        // load the sticker image if not loaded yet
        if (!stickers[position].loaded) {
            // load async, update when finished
            loadBitmap(position, holder.icon, stickers[position].resId);
        }

        // show or hide the 'selected' badge
        if (stickers[position].selected > 0) {
            // Any selected count above 0 shows the badge, and both branches set visibility because
            // recycled cells keep their last state.
            if (holder.selectionBadge.getVisibility() == View.INVISIBLE) {
                holder.selectionBadge.setVisibility(View.VISIBLE);
            }
        } else {
            if (holder.selectionBadge.getVisibility() == View.VISIBLE) {
                holder.selectionBadge.setVisibility(View.INVISIBLE);
            }
        }
        return convertView;
    }


    static class GridViewHolder {
        ImageView icon;
        // the 'selected' badge for sticker item
        ImageView selectionBadge;
    }

    static class AsyncDrawable extends BitmapDrawable {
        /**
         * A weak reference, so the drawable does not keep a finished task alive.
         */
        private final WeakReference<BitmapLoadTask> workerRef;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapLoadTask loadTask) {
            super(res, bitmap);
            workerRef = new WeakReference<BitmapLoadTask>(loadTask);
        }

        public BitmapLoadTask getWorker() {
            return workerRef.get();
        }
    }

    class BitmapLoadTask extends AsyncTask<Long, Void, Bitmap> {
        /**
         * The view is held weakly so a pending load does not keep a discarded cell in memory.
         */
        private final WeakReference<ImageView> viewRef;
        // sticker id used to prevent duplicate load
        private long loadedId = 0;
        private int resId;
        private Resources resources;

        public BitmapLoadTask(ImageView view, Resources resources, Integer resId) {
            this.viewRef = new WeakReference<ImageView>(view);
            this.resId = resId;
            this.resources = resources;
        }

        @Override
        protected Bitmap doInBackground(Long... params) {
            // Recorded on the background thread once the task actually runs.
            loadedId = params[0];
            return BitmapFactory.decodeResource(resources, resId, decodeOptions);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task's result is dropped, so it never replaces a newer image.
            if (isCancelled()) {
                bitmap = null;
            }

            if (viewRef != null && bitmap != null) {
                final ImageView view = viewRef.get();
                final BitmapLoadTask task = getLoadTask(view);
                // A recycled view may now hold a newer task's drawable, and this check stops a
                // stale bitmap from overwriting it.
                if (this == task && view != null) {
                    view.setImageBitmap(bitmap);
                }
            }
        }
    }
}
