/*
 * Tests the single-photo editor: photos are written to external storage, and the editor is started
 * with their path directly or reached through the home screen's gallery and camera buttons. Tools
 * are driven by tapping ids and by sending raw touch events to views. Results are read from the
 * bitmap in the editor's image view, from the children of its sticker layer, from the tool
 * fragment tagged squareArtTool and, after a save, from the written file and its media store row.
 * Several tests recreate the activity while a tool is open and check that the tool still works
 * afterwards.
 */
package com.bramerel.collage.musically.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bramerel.collage.musically.grid.collage.SaveActivity;
import com.bramerel.collage.musically.grid.picartcollage.MainCollageActivity;
import com.bramerel.collage.musically.grid.shapeimage.art.SquareArtActivity;
import com.bramerel.collage.musically.grid.stickerlibrary.StickerGalleryFragment;
import com.bramerel.collage.musically.grid.tilt.TiltArtFragment;
import com.bramerel.collage.musically.grid.tilt.TiltSettings;
import com.bramerel.editor.square.collage.maker.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotoEditorTest {
    final AppHost host = new AppHost();
    final File storage = Environment.getExternalStorageDirectory();

    SquareArtActivity edit(File photo) {
        // Passes the photo path and a MAX_SIZE of 1500, which is larger than every test photo
        // here; the assertions below expect the original sizes.
        return host.start(SquareArtActivity.class, new Intent(host.app, SquareArtActivity.class)
                .putExtra("selectedImagePath", photo.getAbsolutePath()).putExtra("MAX_SIZE", 1500));
    }

    /** A photo whose left half is black and right half white. */
    File halves(int w, int h) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        // The black rectangle covers x from 0 to w/2, so in a 320-wide image the black-white edge
        // lies at x 160.
        new Canvas(bitmap).drawRect(0, 0, w / 2f, h, black);
        File file = new File(storage, "halves.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the halves stay pure black and pure white for the tilt test's
            // sharpness check.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static Bitmap shown(SquareArtActivity editor) {
        return ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.square_image)).getDrawable()).getBitmap();
    }

    static void touch(View view, int action, float x, float y) {
        // Builds an event with zero down and event times and no meta state, and dispatches it to
        // the view directly instead of through the window.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    File notAnImage() throws IOException {
        File file = new File(storage, "broken.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Text bytes that no image decoder accepts.
            out.write("not an image".getBytes());
        }
        return file;
    }

    @Test
    public void aGalleryPickOpensTheEditorWithThePhotoTurnedUpright() throws IOException {
        host.photo = AppHost.writePhoto(storage, "turned.jpg", 60, 40, Color.BLUE);
        ExifInterface exif = new ExifInterface(host.photo.getAbsolutePath());
        // A 90-degree orientation tag on a 60x40 photo: the editor has to swap the sides and show
        // it 40 wide and 60 tall.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        host.startHome();
        host.tap("btn_templates", 0);
        host.tap("select_dialog_button_gallery", 0);
        SquareArtActivity editor = (SquareArtActivity) host.current();
        // The gallery button hands host.photo to the editor, whose path arrives unchanged.
        assertEquals(host.photo.getAbsolutePath(), editor.getIntent().getStringExtra("selectedImagePath"));
        assertEquals(40, shown(editor).getWidth());
        assertEquals(60, shown(editor).getHeight());
    }

    @Test
    public void aCameraCaptureOpensTheEditorAndAnUnreadableOneDoesNot() throws IOException {
        host.photo = notAnImage();
        host.startHome();
        host.tap("btn_templates", 0);
        host.tap("select_dialog_button_camera", 0);
        // An unreadable capture leaves the home screen in front.
        assertTrue(host.current() instanceof MainCollageActivity);

        host.photo = AppHost.writePhoto(storage, "shot.jpg", 30, 20, Color.GREEN);
        host.tap("select_dialog_button_camera", 0);
        // A readable capture opens the editor on pic.jpg in storage, not on the path of shot.jpg.
        assertEquals(new File(storage, "pic.jpg").getAbsolutePath(),
                host.current().getIntent().getStringExtra("selectedImagePath"));
    }

    @Test
    public void aPickThatCannotBeDecodedSaysSoAndClosesTheEditor() throws IOException {
        SquareArtActivity editor = edit(notAnImage());
        assertTrue(editor.isFinishing());
        assertEquals("The image could not be loaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cropAppliesTheChosenRatioAndCancelLeavesTheImage() throws IOException {
        SquareArtActivity editor = edit(AppHost.writePhoto(storage, "wide.jpg", 300, 200, Color.RED));
        host.tap("square_crop", 0);
        host.tap("button2", 0);
        // button2 picks a ratio, and cancel discards it, so the 300-pixel width stays.
        host.tap("button_cancel_action", 0);
        assertEquals(300, shown(editor).getWidth());

        host.tap("square_crop", 0);
        host.tap("button2", 0);
        host.tap("button_apply_action", 0);
        // Applying turns 300x200 into 200x200, within one pixel, and removes the tool fragment.
        assertEquals(200, shown(editor).getWidth(), 1);
        assertEquals(200, shown(editor).getHeight(), 1);
        assertNull(editor.getSupportFragmentManager().findFragmentByTag("squareArtTool"));
    }

    @Test
    public void tiltKeepsTheTouchedFocusSharpAndBlursOutsideItAndNoneOrCancelLeaveTheImage() throws IOException {
        SquareArtActivity editor = edit(halves(320, 320));
        Bitmap before = shown(editor);
        host.tap("square_tilt", 0);
        host.tap("tilt_cancel", 0);
        host.tap("square_tilt", 0);
        host.tap("tilt_button_none", 0);
        host.tap("tilt_ok", 0);
        // None leaves the image as it was: a pixel two to the left of the edge, near the bottom,
        // keeps its value.
        assertEquals(before.getPixel(158, 315), shown(editor).getPixel(158, 315));

        host.tap("square_tilt", 0);
        host.tap("tilt_button_radial", 0);
        View view = ((ViewGroup) editor.findViewById(R.id.tilt_view_container)).getChildAt(0);
        // A touch at 2% of the view's height moves the radial focus close to the top.
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() * 0.5f, view.getHeight() * 0.02f);
        host.tap("tilt_ok", 0);
        // At the focus, moved to the top, the black-white edge stays sharp; far below it is blurred.
        assertEquals(Color.BLACK, shown(editor).getPixel(158, 5));
        int blurred = shown(editor).getPixel(158, 315);
        // A red value between 40 and 215 is a mix of black and white, so the edge two pixels away
        // has been blurred here.
        assertTrue(Color.red(blurred) > 40 && Color.red(blurred) < 215);
    }

    @Test
    public void cropKeepsOneViewAndTheChosenRatioWhenTheUserLeavesAndReturns() throws IOException {
        SquareArtActivity editor = edit(AppHost.writePhoto(storage, "wide.jpg", 300, 200, Color.RED));
        host.tap("square_crop", 0);
        host.tap("button2", 0);
        host.leaveAndReturn();
        // After leaving and returning, the crop container still holds a single view, and the ratio
        // chosen earlier is the one applied.
        assertEquals(1, ((ViewGroup) editor.findViewById(R.id.crop_view_container)).getChildCount());
        host.tap("button_apply_action", 0);
        assertEquals(200, shown(editor).getWidth(), 1);
    }

    @Test
    public void tiltOkWithNoListenerSetLeavesTheEditorRunning() throws IOException {
        SquareArtActivity editor = edit(AppHost.writePhoto(storage, "p.jpg", 200, 200, Color.GRAY));
        TiltArtFragment tilt = new TiltArtFragment();
        // The fragment is built by hand with no listener, so OK has nothing to pass its result to,
        // and the editor must keep running.
        tilt.setBitmaps(shown(editor), shown(editor));
        tilt.setTiltSettings(new TiltSettings());
        editor.getSupportFragmentManager().beginTransaction().add(R.id.square_tool_container, tilt).commitNow();
        host.tap("tilt_ok", 0);
        assertFalse(editor.isFinishing());
    }

    @Test
    public void afterATurnCropStillApplies() throws IOException {
        edit(AppHost.writePhoto(storage, "wide.jpg", 300, 200, Color.RED));
        host.tap("square_crop", 0);
        // Later taps and reads go to the recreated editor.
        SquareArtActivity editor = (SquareArtActivity) host.recreate();
        host.tap("button2", 0);
        host.tap("button_apply_action", 0);
        assertEquals(200, shown(editor).getWidth(), 1);
    }

    @Test
    public void afterATurnTiltStillApplies() throws IOException {
        edit(AppHost.writePhoto(storage, "p.jpg", 200, 200, Color.GRAY));
        host.tap("square_tilt", 0);
        SquareArtActivity editor = (SquareArtActivity) host.recreate();
        host.tap("tilt_ok", 0);
        assertNull(editor.getSupportFragmentManager().findFragmentByTag("squareArtTool"));
    }

    @Test
    public void afterATurnPickedStickersArePlaced() throws IOException {
        edit(AppHost.writePhoto(storage, "p.jpg", 200, 200, Color.GRAY));
        host.tap("square_stickers", 0);
        SquareArtActivity editor = (SquareArtActivity) host.recreate();
        host.tap("square_stickers", 0);
        host.tapItem("gridView", 0);
        host.tap("sticker_gallery_ok", 0);
        // The layer holds one child besides the stickers, so a count of 2 means one sticker was
        // placed after the turn.
        assertEquals(2, ((ViewGroup) editor.findViewById(R.id.square_layer)).getChildCount());
    }

    @Test
    public void stickersArePickedPlacedScaledMovedAndRemoved() throws IOException {
        SquareArtActivity editor = edit(AppHost.writePhoto(storage, "p.jpg", 200, 200, Color.GRAY));
        host.tap("square_stickers", 0);
        host.tapItem("gridView", 0);
        host.tapItem("gridView", 1);
        host.tap("sticker_gallery_ok", 0);
        ViewGroup layer = (ViewGroup) editor.findViewById(R.id.square_layer);
        // Two picks give three children, and index 2 is the sticker placed last.
        assertEquals(3, layer.getChildCount());
        View sticker = layer.getChildAt(2);
        float cx = sticker.getWidth() / 2f;
        float cy = sticker.getHeight() / 2f;

        // Stickers are 96 px, centred: dragging the scale icon from the corner twice as far
        // doubles it, which puts the remove icon 96 px from the centre.
        touch(sticker, MotionEvent.ACTION_DOWN, cx, cy);
        touch(sticker, MotionEvent.ACTION_UP, cx, cy);
        // A tap selects the sticker.
        assertTrue(sticker.isSelected());
        // Press on the scale icon at (48, 48) from the centre and drag it to (96, 96).
        touch(sticker, MotionEvent.ACTION_DOWN, cx + 48, cy + 48);
        touch(sticker, MotionEvent.ACTION_MOVE, cx + 96, cy + 96);
        touch(sticker, MotionEvent.ACTION_UP, cx + 96, cy + 96);
        // The top-left icon is 96 px out after the doubling, and pressing it removes the sticker,
        // which brings the count to 2.
        touch(sticker, MotionEvent.ACTION_DOWN, cx - 96, cy - 96);
        assertEquals(2, layer.getChildCount());

        View other = layer.getChildAt(1);
        touch(other, MotionEvent.ACTION_DOWN, cx, cy);
        // Dragging the other sticker moves it 60 right and 40 down, which puts its unscaled
        // top-left corner, first at (cx−48, cy−48), at (cx+12, cy−8), where the next press removes
        // it.
        touch(other, MotionEvent.ACTION_MOVE, cx + 60, cy + 40);
        touch(other, MotionEvent.ACTION_UP, cx + 60, cy + 40);
        touch(other, MotionEvent.ACTION_DOWN, cx + 12, cy - 8);
        assertEquals(1, layer.getChildCount());
    }

    @Test
    public void theFirstGroupCanBeChosenWhenTheGalleryOpensOnAnother() throws IOException {
        // The gallery's static tab is set to the second group so it opens there; the finally block
        // puts it back to 0 so later tests start as usual.
        StickerGalleryFragment.selectedTab = 1;
        try {
            SquareArtActivity editor = edit(AppHost.writePhoto(storage, "p.jpg", 200, 200, Color.GRAY));
            host.tap("square_stickers", 0);
            GridView grid = (GridView) editor.findViewById(R.id.gridView);
            Object second = grid.getAdapter().getItem(0);
            ((ListView) editor.findViewById(R.id.sticker_nav_drawer)).performItemClick(null, 1, 0);
            // Positions in the list run at group + 1, so position 1 is the first group, and
            // choosing it changes the first grid item.
            assertNotEquals(second, grid.getAdapter().getItem(0));
        } finally {
            StickerGalleryFragment.selectedTab = 0;
        }
    }

    @Test
    public void pickingPastTwelveStickersShowsTheLimitAndResetClearsThePicks() throws IOException {
        SquareArtActivity editor = edit(AppHost.writePhoto(storage, "p.jpg", 200, 200, Color.GRAY));
        host.tap("square_stickers", 0);
        ListView categories = (ListView) editor.findViewById(R.id.sticker_nav_drawer);
        // The category list has twelve entries; the new badge is hidden on entry 1 and shown on
        // entry 4.
        assertEquals(12, categories.getCount());
        assertEquals(View.INVISIBLE, categories.getChildAt(1).findViewById(R.id.nav_list_new_badge).getVisibility());
        assertEquals(View.VISIBLE, categories.getChildAt(4).findViewById(R.id.nav_list_new_badge).getVisibility());
        // Groups 0 to 5 each give two picks, 12 in all, and the single pick in group 6 is the
        // 13th, which opens the limit dialog.
        for (int group = 0; group < 7; group++) {
            categories.performItemClick(null, group + 1, 0);
            host.tapItem("gridView", 0);
            if (group < 6) {
                host.tapItem("gridView", 1);
            }
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TextView header = (TextView) editor.findViewById(R.id.textView_header);
        // The header stays at the limit and shows 12/12.
        assertEquals("12/12 selected", header.getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // Back resets the picks while the category drawer is open (opened here without its animation).
        ((DrawerLayout) editor.findViewById(R.id.layout_gallery_fragment_drawer)).openDrawer(categories, false);
        // Back with the drawer open resets the picks, so reopening and confirming places nothing,
        // and the layer keeps only its one other child.
        host.back();
        host.tap("square_stickers", 0);
        host.tap("sticker_gallery_ok", 0);
        assertEquals(1, ((ViewGroup) editor.findViewById(R.id.square_layer)).getChildCount());
    }

    @Test
    public void saveWritesTheImageWithItsStickersAddsItAndOpensTheSaveScreen() throws IOException {
        SquareArtActivity editor = edit(AppHost.writePhoto(storage, "p.jpg", 200, 100, Color.GRAY));
        host.tap("square_stickers", 0);
        host.tapItem("gridView", 0);
        host.tap("sticker_gallery_ok", 0);
        host.tap("square_save", 0);
        assertTrue(host.current() instanceof SaveActivity);
        String path = host.current().getIntent().getStringExtra("imagePath");
        // The save screen receives the path of the written file, which keeps the 200x100 size of
        // the photo.
        Bitmap saved = AppHost.decode(path);
        assertEquals(200, saved.getWidth());
        assertEquals(100, saved.getHeight());
        // The first accessory sticker, a red circle, sits in the middle.
        assertTrue(Color.red(saved.getPixel(100, 50)) > 180 && Color.green(saved.getPixel(100, 50)) < 120);
        // Exactly one media store row has a _data column equal to the saved path.
        try (Cursor cursor = host.app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, "_data = ?", new String[]{path}, null)) {
            assertEquals(1, cursor.getCount());
        }
    }

    @Test
    public void backClosesAnOpenToolFirstThenTheEditor() throws IOException {
        SquareArtActivity editor = edit(AppHost.writePhoto(storage, "p.jpg", 200, 100, Color.GRAY));
        host.tap("square_crop", 0);
        // The first back closes only the crop tool, and the second finishes the editor.
        host.back();
        assertNull(editor.getSupportFragmentManager().findFragmentByTag("squareArtTool"));
        assertFalse(editor.isFinishing());
        host.back();
        assertTrue(editor.isFinishing());
    }
}
