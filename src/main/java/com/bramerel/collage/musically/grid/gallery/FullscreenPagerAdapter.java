/*
 * Supplies full-screen pages to a ViewPager, one per gallery item, each loading its bitmap
 * asynchronously into an ImageView behind a placeholder. instantiateItem inflates a page and
 * starts its load. destroyItem and isViewFromObject use the returned page view itself as the page
 * key.
 */
package com.bramerel.collage.musically.grid.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bramerel.collage.musically.grid.adfree.BitmapLoadTask;
import com.bramerel.collage.musically.grid.collage.ImageUtils;
import com.bramerel.editor.square.collage.maker.R;

import java.util.ArrayList;

public class FullscreenPagerAdapter extends PagerAdapter {
    private final Context context;
    private ArrayList<GalleryItem> items;
    private Bitmap emptyBitmap;
    private int thumbSize;

    public FullscreenPagerAdapter(Context context, ArrayList<GalleryItem> items) {
        super();
        this.context = context;
        this.items = items;

        emptyBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.empty_photo);
        thumbSize = ImageUtils.calculateMaxSize(context, 1, 1500.0F);
    }

    /**
     * Follows the grid adapter's loading flow but passes true where that adapter passes false to
     * BitmapLoadTask. A task starts only when startNewLoad returns true.
     */
    private void loadThumbnail(long id, ImageView imv, GalleryItem galleryItem) {
        if (BitmapLoadTask.startNewLoad(id, imv)) {
            BitmapLoadTask task = new BitmapLoadTask(context, imv, galleryItem, true, thumbSize);
            imv.setImageDrawable(new BitmapLoadTask.AsyncDrawable(context.getResources(), emptyBitmap, task));
            task.execute(id);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_fullscreen, container, false);

        // A page for an out-of-range position is inflated but never added to the container.
        if(position < items.size()) {
            GalleryItem item = items.get(position);
            ImageView imageView = (ImageView) view.findViewById(R.id.imv_fullscreen_content);
            loadThumbnail(position, imageView, item);
            container.addView(view);
        }
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires the root of layout_fullscreen to be a RelativeLayout; any other root
        // type throws ClassCastException here and in isViewFromObject.
        container.removeView((RelativeLayout) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((RelativeLayout) object);
    }
}
