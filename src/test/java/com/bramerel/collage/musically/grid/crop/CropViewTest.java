/*
 * Checks CropView's crop rectangle for a 2000 x 1000 bitmap: its starting size, the ratio modes,
 * dragging of corner and edge handles, moving by touch, and a view built without a bitmap.
 * getLeftPos and the other getters report positions in source pixels. Handles such as topLeft are
 * in view coordinates, limited by leftBound and topBound.
 */
package com.bramerel.collage.musically.grid.crop;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CropViewTest {
    /**
     * Indexed by mode; the loop reads entries 1 to 10 for modes 1 to 10 and never reads entry 0.
     */
    static final float[] RATIOS = {1, 1, 2, 1 / 2f, 3 / 2f, 2 / 3f, 4 / 3f, 3 / 4f, 4 / 5f, 5 / 7f, 16 / 9f};

    /** A 2000 x 1000 bitmap shown in a 1080 x 1920 view, at scale 0.504. */
    static CropView view(int sampleSize) {
        return new CropView(RuntimeEnvironment.getApplication(), null, 1080, 1920,
                Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888), sampleSize);
    }

    @Test
    public void theCropStartsAsTheWholeImageInSourcePixelsTimesTheSampleSize() {
        CropView crop = view(1);
        assertEquals(0, crop.getLeftPos());
        assertEquals(0, crop.getTopPos());
        assertEquals(2000, crop.getRightPos());
        assertEquals(1000, crop.getBottomPos());
        // With sample size 2, the same bitmap stands for a 4000-pixel-wide source, so the right
        // edge doubles to 4000.
        assertEquals(4000, view(2).getRightPos());
    }

    @Test
    public void eachRatioModeFitsTheLargestCentredRectangleOfItsRatio() {
        CropView crop = view(1);
        for (int mode = 1; mode < 11; mode++) {
            crop.setMode(mode);
            float width = crop.getRightPos() - crop.getLeftPos();
            float height = crop.getBottomPos() - crop.getTopPos();
            assertEquals("mode " + mode, RATIOS[mode], width / height, 0.02f);
            // Centring check: the left margin equals the right margin within 2 pixels. For mode 1,
            // for example, the 1000 x 1000 square runs from 500 to 1500.
            assertEquals("mode " + mode, 2000 - crop.getRightPos(), crop.getLeftPos(), 2);
        }
        // After modes 0 and 11, the crop keeps the 16:9 shape set by mode 10.
        crop.setMode(0);
        crop.setMode(11);
        assertEquals(16 / 9f, (crop.getRightPos() - crop.getLeftPos()) / (float) (crop.getBottomPos() - crop.getTopPos()), 0.02f);
    }

    @Test
    public void draggingIsClampedToTheImageAndRefusedBelowTheSmallestCrop() {
        CropView crop = view(1);
        // A drag far outside the image stops at the bounds.
        crop.dragPoint(crop.topLeft, -500, -500);
        assertEquals(crop.leftBound, crop.topLeft.x, 0);
        assertEquals(crop.topBound, crop.topLeft.y, 0);
        // Moving the left corner to 10 view pixels from the right corner would go below the
        // smallest crop, so the drag is refused and left stays at 0.
        crop.dragPoint(crop.topLeft, crop.topRight.x - 10, crop.topLeft.y);
        assertEquals(0, crop.getLeftPos());
        // 100.8 view pixels at scale 0.504 is 200 source pixels. The left edge handle moves only
        // horizontally, so y = 900 leaves the top at 0.
        crop.dragPoint(crop.leftMid, crop.leftBound + 100.8f, 900);
        assertEquals(200, crop.getLeftPos());
        assertEquals(0, crop.getTopPos());
    }

    @Test
    public void aTouchInsideMovesTheCropWithinTheImage() {
        CropView crop = view(1);
        crop.setMode(1);
        float x = (crop.topLeft.x + crop.bottomRight.x) / 2;
        float y = (crop.topLeft.y + crop.bottomRight.y) / 2;
        crop.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Mode 1 starts the square at 500 to 1500. The 2000-pixel move is clamped, so the right
        // edge lands on 2000 and the left on 1000, and the full-height square cannot move down.
        crop.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + 2000, y + 50, 0));
        assertEquals(2000, crop.getRightPos());
        assertEquals(1000, crop.getLeftPos());
        assertEquals(0, crop.getTopPos());
    }

    @Test
    public void aFileThatCannotBeDecodedGivesAViewThatDrawsAndTakesTouchesAndModes() {
        // The file is missing and the bitmap is null; the test passes if drawing, touching and a
        // mode change throw nothing.
        CropView crop = new CropView(RuntimeEnvironment.getApplication(), "/missing.jpg", 1080, 1920, null, 1);
        crop.onDraw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        crop.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        crop.setMode(2);
    }
}
