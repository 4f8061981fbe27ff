package com.bramerel.collage.musically.grid.adfree;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.Toast;

import com.bramerel.collage.musically.grid.gallery.GalleryItem;
import com.bramerel.editor.square.collage.maker.R;

import java.lang.ref.WeakReference;

/**
 * Loads a gallery item's bitmap for an ImageView. The view is held weakly so a discarded view can
 * still be collected.
 */
public class BitmapLoadTask extends AsyncTask<Long, Void, Bitmap> {
  private final WeakReference<ImageView> imageViewRef;
  private GalleryItem imageSource;
  private long requestId = 0;
  private boolean useCache;
  private Context context;
  private int targetSize;

  public BitmapLoadTask(Context customContext, ImageView imageView, GalleryItem source,
                        boolean useCache, int targetSize) {
    this.imageViewRef = new WeakReference<ImageView>(imageView);
    this.imageSource = source;
    this.useCache = useCache;
    this.context = customContext;
    this.targetSize = targetSize;
  }

  /**
   * Extracts the task associated with a view through its current drawable. Used to see if a new
   * task should be started.
   *
   * @param imageView View to extract task from
   * @return BitmapLoadTask instance associated with the view
   */
  private static BitmapLoadTask taskFromView(ImageView imageView) {
    if (imageView != null) {
      final Drawable drawable = imageView.getDrawable();
      if (drawable instanceof AsyncDrawable) {
        final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
        return asyncDrawable.getTask();
      }
    }
    return null;
  }

  /**
   * Decides if a new load should be started. There is no point restarting a load for the same
   * ImageView.
   *
   * @param requestId           An ID for the source
   * @param imageView ImageView to check for an associated load request
   * @return False if the ImageView already has an active load request, true otherwise.
   */
  public static boolean startNewLoad(long requestId, ImageView imageView) {

    final BitmapLoadTask oldTask = BitmapLoadTask.taskFromView(imageView);
    boolean shouldStartNew = true;

    if (oldTask != null) {
      // A request ID of 0 is the default before doInBackground runs, so two tasks with no ID yet
      // are never treated as the same request.
      if (oldTask.requestId != 0 && oldTask.requestId == requestId) {
        shouldStartNew = false;
      } else {
        // The view now wants a different source, so the old load is cancelled before a new one
        // starts.
        oldTask.cancel(true);
      }
    }

    return shouldStartNew;
  }

  /**
   * Bitmap drawable that keeps a weak reference to the task loading into its ImageView.
   */
  public static class AsyncDrawable extends BitmapDrawable {
    private final WeakReference<BitmapLoadTask> taskRef;

    public AsyncDrawable(Resources res, Bitmap bitmap, BitmapLoadTask task) {
      super(res, bitmap);
      taskRef = new WeakReference<BitmapLoadTask>(task);
    }

    public BitmapLoadTask getTask() {
      return taskRef.get();
    }
  }

  @Override
  protected Bitmap doInBackground(Long... params) {
    // The first parameter becomes the ID that startNewLoad compares against.
    requestId = params[0];
    Bitmap newBitmap = null;
    try{
      // The sized thumbnail is used only when caching is requested and a cached thumbnail already
      // exists. Otherwise the full bitmap is loaded.
      newBitmap = useCache && imageSource.getCachedThumbnail() != null
          ? imageSource.getThumbnail(targetSize) : imageSource.getBitmap();

    }catch (OutOfMemoryError | Exception e) {
    }
    // Any failure, including running out of memory, returns null, and onPostExecute reports that
    // with a toast.
    return newBitmap;
  }

  @Override
  protected void onPostExecute(Bitmap bitmap) {
    if(bitmap == null){
      Toast.makeText(context, context.getString(R.string.exception_load_bitmap),
          Toast.LENGTH_SHORT).show();
    }

    // A cancelled task's result is dropped so it cannot overwrite the view.
    if (isCancelled()) {
      bitmap = null;
    }

    if (imageViewRef != null && bitmap != null && !bitmap.isRecycled()) {
      final ImageView imageView = imageViewRef.get();
      // The view may have been reused for a newer request. The bitmap is set only if the view's
      // drawable still refers to this task.
      final BitmapLoadTask bitmapLoadTask = taskFromView(imageView);

      if (this == bitmapLoadTask && imageView != null) {
        imageView.setImageBitmap(bitmap);
      }
    }
  }
}
