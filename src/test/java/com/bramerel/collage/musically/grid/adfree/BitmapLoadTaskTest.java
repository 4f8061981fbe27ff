/*
 * Checks how BitmapLoadTask decodes a gallery item into an ImageView. A placeholder AsyncDrawable
 * ties the view to its running task, startNewLoad compares a new request id with that task, and
 * the decoded bitmap or an error toast arrives through the main looper. Each test runs the
 * AsyncTask work inline, so only the main looper has to be idled before the result shows.
 */
package com.bramerel.collage.musically.grid.adfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import com.bramerel.collage.musically.grid.AppHost;
import com.bramerel.collage.musically.grid.gallery.GalleryItem;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BitmapLoadTaskTest {
    final Application app = RuntimeEnvironment.getApplication();
    final Bitmap placeholder = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);

    /** Starts a load into the view as the gallery adapters do; the task has run, its result waits. */
    BitmapLoadTask load(ImageView view, GalleryItem item, long id) {
        BitmapLoadTask task = new BitmapLoadTask(app, view, item, false, 100);
        // startNewLoad finds the running task through this drawable, so the drawable is set on the
        // view before execute.
        view.setImageDrawable(new BitmapLoadTask.AsyncDrawable(app.getResources(), placeholder, task));
        task.execute(id);
        return task;
    }

    @Test
    public void theSameRequestIsNotRestartedAndAnotherCancelsTheOldLoad() throws IOException {
        // Runs the background step on the calling thread; its result is still posted to the main
        // looper and waits for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        GalleryItem item = new GalleryItem(app, 0,
                AppHost.writePhoto(Environment.getExternalStorageDirectory(), "a.jpg", 30, 20, Color.RED).getAbsolutePath());
        ImageView view = new ImageView(app);
        BitmapLoadTask task = load(view, item, 5);
        // Id 5 matches the running task, so no new load starts; id 6 differs, so startNewLoad
        // returns true and cancels the old task.
        assertFalse(BitmapLoadTask.startNewLoad(5, view));
        assertTrue(BitmapLoadTask.startNewLoad(6, view));
        assertTrue(task.isCancelled());

        load(view, item, 6);
        shadowOf(Looper.getMainLooper()).idle();
        // Width 30 is the photo written above, so the second load's bitmap replaced the
        // placeholder.
        assertEquals(30, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void anUnreadableImageIsReportedAndLeavesThePlaceholder() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ImageView view = new ImageView(app);
        load(view, new GalleryItem(app, 0, new File(Environment.getExternalStorageDirectory(), "missing.jpg").getPath()), 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The image could not be loaded", ShadowToast.getTextOfLatestToast());
        // assertSame proves the very placeholder bitmap is still shown after the failed decode.
        assertSame(placeholder, ((BitmapDrawable) view.getDrawable()).getBitmap());
    }
}
