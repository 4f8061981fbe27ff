/*
 * Exercises the saved-collages collection: tests write red photos into the app's save folder, set
 * their modification times, register them in the media store, open the collection from home, and
 * then check the grid, the fullscreen pager, sharing, deleting, banner hiding and reloading. A
 * media provider subclass records every cursor it returns, so a test can confirm that each one
 * gets closed. The rows helper counts media store entries, which shows that a delete reaches the
 * store as well as the grid.
 */
package com.bramerel.collage.musically.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.android.providers.media.MediaProvider;
import com.bramerel.collage.musically.grid.collage.CollageFactory;
import com.bramerel.collage.musically.grid.gallery.CollectionFragment;
import com.bramerel.collage.musically.grid.picartcollage.MainCollageActivity;
import com.bramerel.collage.musically.grid.storage.StorageHelper;
import com.bramerel.editor.square.collage.maker.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyCollagesTest {
    final AppHost host = new AppHost();
    /**
     * Every file written by saved() goes into this folder, and the listing shows only files from
     * it.
     */
    final File saveFolder = new File(StorageHelper.getStoragePath(host.app));

    /** Adds a saved image, modified at the given second, to the folder and the media store. */
    File saved(String name, long modified) throws IOException {
        File file = AppHost.writePhoto(saveFolder, name, 40, 30, Color.RED);
        // Times are given in seconds, while File.setLastModified takes milliseconds, so 2000
        // becomes 2,000,000.
        file.setLastModified(modified * 1000);
        host.addToMediaStore(file);
        return file;
    }

    MainCollageActivity openMyCollages() {
        MainCollageActivity home = host.startHome();
        host.tap("btn_mycollages", 0);
        return home;
    }

    RecyclerView grid(MainCollageActivity home) {
        return (RecyclerView) home.findViewById(R.id.rcv_collection);
    }

    @Test
    public void listsOnlyTheSaveFolderNewestFirst() throws IOException {
        saved("old.jpg", 1000);
        File newer = saved("new.jpg", 2000);
        // A photo outside the save folder, also registered in the media store, must not be listed.
        host.addToMediaStore(AppHost.writePhoto(Environment.getExternalStorageDirectory(), "elsewhere.jpg", 10, 10, 0));
        MainCollageActivity home = openMyCollages();
        assertEquals(2, grid(home).getAdapter().getItemCount());
        ImageView thumbnail = (ImageView) host.find(home.getWindow().getDecorView(), "item_collection_thumbnail", 0);
        // The first thumbnail keeps the 40-pixel width of its source.
        assertEquals(40, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());

        host.tapItem("rcv_collection", 0);
        ViewPager pager = (ViewPager) home.findViewById(R.id.vpg_fullscreen_img);
        assertEquals(0, pager.getCurrentItem());
        // Cell 0 opens the pager at item 0, and the first entry is new.jpg (modified at 2000,
        // against 1000 for old.jpg), so the order is newest first.
        assertEquals(newer.getAbsolutePath(), CollageFactory.findFullscreenFragment(home).getArguments()
                .<com.bramerel.collage.musically.grid.gallery.GalleryItem>getParcelableArrayList("data").get(0).getPath());
    }

    /** The media store, keeping each cursor it hands out. */
    public static class KeepingMediaProvider extends MediaProvider {
        /**
         * Static so the test can reach the cursors of whichever provider instance serves the
         * queries; the test that uses it clears it first.
         */
        static final List<Cursor> handedOut = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            Cursor cursor = super.query(uri, projection, selection, args, sort);
            handedOut.add(cursor);
            return cursor;
        }
    }

    @Test
    public void eachLoadClosesItsQuery() throws IOException {
        KeepingMediaProvider.handedOut.clear();
        // Registered under the media authority, so the app's media queries go through this
        // subclass.
        Robolectric.setupContentProvider(KeepingMediaProvider.class, "media");
        saved("a.jpg", 1000);
        openMyCollages();
        // Leaving and returning gives another chance to load, and any query that load makes is
        // recorded too.
        host.leaveAndReturn();
        // Without this, an empty list would let the loop below pass without checking anything.
        assertFalse(KeepingMediaProvider.handedOut.isEmpty());
        for (Cursor cursor : KeepingMediaProvider.handedOut) {
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void afterATurnBackStillClosesIt() {
        openMyCollages();
        // After the activity is recreated, back still removes the collection fragment.
        MainCollageActivity home = (MainCollageActivity) host.recreate();
        host.back();
        assertNull(CollageFactory.findCollectionFragment(home));
    }

    @Test
    public void anEmptyFolderShowsAnEmptyGrid() {
        MainCollageActivity home = openMyCollages();
        assertEquals(0, grid(home).getAdapter().getItemCount());
    }

    @Test
    public void backClosesTheFullscreenFirstThenTheCollection() throws IOException {
        saved("a.jpg", 1000);
        saved("b.jpg", 2000);
        MainCollageActivity home = openMyCollages();
        // Thumbnail 1 opens the pager at item 1; the first header back closes only the fullscreen
        // view, and the second closes the collection.
        host.tap("item_collection_thumbnail", 1);
        assertEquals(1, ((ViewPager) home.findViewById(R.id.vpg_fullscreen_img)).getCurrentItem());
        host.tap("gallery_header_back_button", 0);
        assertNull(CollageFactory.findFullscreenFragment(home));
        assertNotNull(CollageFactory.findCollectionFragment(home));
        host.tap("gallery_header_back_button", 0);
        assertNull(CollageFactory.findCollectionFragment(home));
    }

    @Test
    public void shareSendsTheJpegOrSaysNoAppTakesIt() throws IOException {
        File file = saved("a.jpg", 1000);
        MainCollageActivity home = openMyCollages();
        View share = host.find(home.getWindow().getDecorView(), "imb_collection_share", 0);
        share.performClick();
        // With no app to share to, the click ends in a toast.
        assertEquals("No app found to share the image", ShadowToast.getTextOfLatestToast());

        host.installApp(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), "share");
        share.performClick();
        Intent sent = shadowOf(host.app).getNextStartedActivity();
        assertEquals("image/jpeg", sent.getType());
        // The path of the sent stream Uri matches the absolute path of the saved file.
        assertEquals(file.getAbsolutePath(), sent.<android.net.Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath());
    }

    @Test
    public void deleteAsksThenRemovesTheRowAndTheCellAndCancelKeepsThem() throws IOException {
        saved("a.jpg", 1000);
        saved("b.jpg", 2000);
        MainCollageActivity home = openMyCollages();
        host.tap("imb_collection_delete", 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button cancels, so both the grid cells and the media store rows stay at 2.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertEquals(2, grid(home).getAdapter().getItemCount());
        assertEquals(2, rows());

        host.tap("imb_collection_delete", 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(1, grid(home).getAdapter().getItemCount());
        assertEquals(1, rows());
    }

    int rows() {
        // Counts every image row in the media store; try-with-resources closes the cursor.
        try (Cursor cursor = host.app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void theBannerIsHiddenWhenAdFree() {
        // commit writes synchronously, so the flag is stored before the collection is opened.
        host.app.getSharedPreferences("adfree", 0).edit().putBoolean("ad_free", true).commit();
        MainCollageActivity home = openMyCollages();
        assertEquals(View.GONE, home.findViewById(R.id.adv_collection_fragment).getVisibility());
    }

    @Test
    public void comingBackReloadsTheList() throws IOException {
        MainCollageActivity home = openMyCollages();
        saved("later.jpg", 1000);
        CollectionFragment collection = CollageFactory.findCollectionFragment(home);
        // The file is added after the first load; pausing and resuming the fragment loads again,
        // and the grid then shows one cell.
        collection.onPause();
        collection.onResume();
        assertEquals(1, grid(home).getAdapter().getItemCount());
    }
}
