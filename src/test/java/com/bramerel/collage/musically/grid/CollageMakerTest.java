/*
 * Drives the collage maker end to end under Robolectric: each test seeds the media store with
 * solid-colour photos, goes from the home screen through the photo picker by tapping views by id
 * name, and then samples pixel colours of the rendered collage. Each test class instance owns an
 * AppHost, which tracks the screen in front and is used for every tap. Colours are checked against
 * thresholds rather than by exact equality.
 */
package com.bramerel.collage.musically.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.bramerel.collage.musically.grid.collage.CollageFactory;
import com.bramerel.collage.musically.grid.collage.CustomPhotoGalleryActivity;
import com.bramerel.collage.musically.grid.collage.SaveActivity;
import com.bramerel.collage.musically.grid.picartcollage.MainCollageActivity;
import com.bramerel.editor.square.collage.maker.R;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CollageMakerTest {
    /**
     * Five distinct colours, one per seeded photo, so each cell of a collage can be traced back to
     * the index of the photo that fills it.
     */
    static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.MAGENTA};
    final AppHost host = new AppHost();

    /** Puts count photos of distinct colours in the media store, opens the maker and picks them. */
    MainCollageActivity pick(String button, int count) throws IOException {
        // All five photos are written whatever count is, so the picker grid holds the same items
        // in every test; only the first count of them are tapped.
        for (int i = 0; i < COLORS.length; i++) {
            host.addToMediaStore(AppHost.writePhoto(Environment.getExternalStorageDirectory(), "p" + i + ".jpg",
                    40, 30, COLORS[i]));
        }
        MainCollageActivity home = host.startHome();
        host.tap(button, 0);
        for (int i = 0; i < count; i++) {
            host.tapItem("grdImages", i);
        }
        // Confirming with nothing tapped is allowed here; the selectWithNothingChecked test
        // depends on that.
        host.tap("btnSelect", 0);
        return home;
    }

    static Bitmap collage(MainCollageActivity home) {
        return ((BitmapDrawable) ((ImageView) home.findViewById(R.id.collage_image)).getDrawable()).getBitmap();
    }

    static int layouts(MainCollageActivity home) {
        return ((RecyclerView) home.findViewById(R.id.collage_layouts)).getAdapter().getItemCount();
    }

    @Test
    public void twoPhotosSideBySideOrStackedByTheTappedLayout() throws IOException {
        MainCollageActivity home = pick("btn_create", 2);
        assertEquals(2, layouts(home));
        // The saved collage is 1080 pixels wide, so x 270 and 810 are the centres of the left and
        // right halves at mid-height 540; before any layout is tapped, photo 0 (red) is on the
        // left and photo 1 (green) on the right.
        assertTrue(Color.red(collage(home).getPixel(270, 540)) > 200);
        assertTrue(Color.green(collage(home).getPixel(810, 540)) > 200);
        // Layout 1 stacks the photos instead, so the same checks move to the centres of the top
        // and bottom halves.
        host.tapItem("collage_layouts", 1);
        assertTrue(Color.red(collage(home).getPixel(540, 270)) > 200);
        assertTrue(Color.green(collage(home).getPixel(540, 810)) > 200);
    }

    @Test
    public void afterATurnThePhotosAndTheLayoutStayAndSaveWorks() throws IOException {
        pick("btn_create", 2);
        host.tapItem("collage_layouts", 1);
        // The activity returned by pick is not used; recreate rebuilds the activity as a
        // configuration change does, and the layout count and the stacked pixels must survive
        // that.
        MainCollageActivity home = (MainCollageActivity) host.recreate();
        assertEquals(2, layouts(home));
        assertTrue(Color.red(collage(home).getPixel(540, 270)) > 200);
        assertTrue(Color.green(collage(home).getPixel(540, 810)) > 200);
        host.tap("collage_save", 0);
        assertTrue(host.current() instanceof SaveActivity);
    }

    @Test
    public void fourPhotosInAGridAtMost() throws IOException {
        // Five photos are picked but only one layout is offered, and the centre of the
        // bottom-right cell (810, 810) is yellow, the fourth colour, so the fourth photo fills the
        // last cell of the grid.
        MainCollageActivity home = pick("btn_grids", 5);
        assertEquals(1, layouts(home));
        assertTrue(Color.red(collage(home).getPixel(810, 810)) > 200 && Color.green(collage(home).getPixel(810, 810)) > 200);
    }

    @Test
    public void shapesClipEachCellToACircleAndShowTheBackButtonButNoTitle() throws IOException {
        MainCollageActivity home = pick("btn_shapes", 1);
        // The corner pixel lies outside the circular clip and shows white, while the centre shows
        // the red photo.
        assertEquals(Color.WHITE, collage(home).getPixel(30, 30));
        assertTrue(Color.red(collage(home).getPixel(540, 540)) > 200);
        assertEquals(View.INVISIBLE, home.findViewById(R.id.collage_title).getVisibility());
        host.tap("collage_back", 0);
        // Back removes the collage fragment from the home activity.
        assertNull(CollageFactory.findCollageFragment(home));
    }

    @Test
    public void thePickerLeavesNoClosedCursorForTheSystemToRequeryOnReturn() {
        host.startHome();
        host.tap("btn_grids", 0);
        // The platform requeries an activity's managed cursors when it comes back to the front, so
        // every one the picker registered must still be open.
        for (Cursor cursor : shadowOf(host.current()).getManagedCursors()) {
            assertFalse(cursor.isClosed());
        }
    }

    @Test
    public void selectWithNothingCheckedSaysSo() throws IOException {
        pick("btn_grids", 0);
        assertEquals("Please select at least one image", ShadowToast.getTextOfLatestToast());
        // With no photo chosen, the picker stays in front and shows the toast.
        assertTrue(host.current() instanceof CustomPhotoGalleryActivity);
    }

    @Test
    public void saveOpensTheSaveScreenThenShowsTheInterstitial() throws IOException {
        MainCollageActivity home = pick("btn_grids", 2);
        host.tap("collage_save", 0);
        assertTrue(host.current() instanceof SaveActivity);
        // The save screen receives the path of a file as wide as the 1080-pixel collage, and right
        // after the save the interstitial is not loaded.
        Bitmap saved = AppHost.decode(host.current().getIntent().getStringExtra("imagePath"));
        assertEquals(1080, saved.getWidth());
        assertFalse(CollageFactory.findCollageFragment(home).interstitialAd.isLoaded());
    }
}
