/*
 * Checks the light filters of the square art editor: the filter list and taps on it, the pro badge
 * on recycled items, loading of the raw presets, the curve table built from spline points, and
 * each adjustment that LightFilterHelper.applyFilter makes on small solid bitmaps. A LightFilter
 * built with no arguments leaves pixels unchanged, so most tests set one field and read the centre
 * pixel to see that field's effect alone.
 */
package com.bramerel.collage.musically.grid.lightfilter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.bramerel.collage.musically.grid.AppHost;
import com.bramerel.collage.musically.grid.shapeimage.art.SquareArtActivity;
import com.bramerel.collage.musically.grid.squareartlibrary.FilterAdapter;
import com.bramerel.editor.square.collage.maker.R;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LightFilterTest {
    /**
     * The three channels differ, so a shift in any one channel, or their merging into grey, is
     * visible.
     */
    static final int ORANGE = Color.rgb(200, 120, 60);

    static Bitmap filled(int color) {
        // 21 x 21 gives an exact centre pixel at (10, 10) and corners well away from it for the
        // vignette.
        Bitmap bitmap = Bitmap.createBitmap(21, 21, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    static int apply(LightFilter filter, int color) {
        Bitmap bitmap = filled(color);
        LightFilterHelper.applyFilter(bitmap, filter);
        return bitmap.getPixel(10, 10);
    }

    /**
     * Takes x, y pairs; the integer halving drops an odd trailing value.
     */
    static int[] curve(int... xy) {
        CurvePoint[] points = new CurvePoint[xy.length / 2];
        for (int i = 0; i < points.length; i++) {
            points[i] = new CurvePoint(xy[2 * i], xy[2 * i + 1]);
        }
        int[] table = new int[256];
        // Fills one output level for each input level from 0 to 255.
        LightFilterHelper.buildCurveTable(points, table);
        return table;
    }

    @Test
    public void theEditorListsTheFiltersAndATapReplacesThePreviousFilter() throws IOException {
        AppHost host = new AppHost();
        SquareArtActivity editor = host.start(SquareArtActivity.class, new Intent(host.app, SquareArtActivity.class)
                .putExtra("selectedImagePath", AppHost.writePhoto(Environment.getExternalStorageDirectory(),
                        "p.png", 40, 40, ORANGE).getAbsolutePath()).putExtra("MAX_SIZE", 1500));
        host.tap("square_filters", 0);
        RecyclerView list = (RecyclerView) editor.findViewById(R.id.square_filters_list);
        assertEquals(49, list.getAdapter().getItemCount());
        ImageView image = (ImageView) editor.findViewById(R.id.square_image);

        // Scrolling and settling first gives the item at that position a view to tap.
        list.scrollToPosition(34);
        host.settle();
        host.tapItem("square_filters_list", 34);
        int bw = ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(20, 20);
        // Item 34 turns the orange pixel grey, with equal red, green and blue.
        assertEquals(Color.red(bw), Color.green(bw));
        assertEquals(Color.green(bw), Color.blue(bw));

        list.scrollToPosition(1);
        host.settle();
        host.tapItem("square_filters_list", 1);
        int basic = ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(20, 20);
        // Item 1 leaves red well above blue, so it replaced the grey filter instead of stacking on
        // it.
        assertTrue(Color.red(basic) > Color.blue(basic) + 100);
    }

    @Test
    public void aRecycledFilterItemShowsTheProBadgeOnlyAtAProPosition() {
        FilterAdapter adapter = new FilterAdapter(new int[]{R.drawable.pro, R.drawable.pro}, null, 0, 0, 0, true);
        FilterAdapter.FilterViewHolder holder = adapter.createFilterViewHolder(
                new RecyclerView(RuntimeEnvironment.getApplication()), 0);
        // One holder is bound at position 1 and then at 0, as a recycled view would be, so the
        // badge must be cleared as well as set.
        adapter.bindFilterItem(holder, 1);
        assertNotNull(holder.proImage.getDrawable());
        adapter.bindFilterItem(holder, 0);
        assertNull(holder.proImage.getDrawable());
    }

    @Test
    public void everyPresetLoadsAndAbsentKeysStayNeutral() {
        LightFilterHelper helper = new LightFilterHelper(RuntimeEnvironment.getApplication());
        assertEquals(49, helper.filters.size());
        LightFilter bw = LightFilter.fromRaw(RuntimeEnvironment.getApplication(), R.raw.bw);
        // This preset leaves brightness and the red curve at their neutral values, as the asserts
        // check.
        assertEquals(0f, bw.saturation, 0f);
        assertEquals(0, bw.brightness);
        assertArrayEquals(LightFilter.identityCurve(), bw.redCurve);
        assertEquals(ORANGE, apply(new LightFilter(), ORANGE));
    }

    @Test
    public void theSplineTableFollowsItsPointsAndHoldsTheEnds() {
        assertArrayEquals(LightFilter.identityCurve(), curve(0, 0, 255, 255));
        // Three points make a rise then a fall, joined by a spline whose second derivatives are
        // checked below.
        int[] hill = curve(0, 0, 100, 100, 200, 0);
        // Worked: on 0 to 100 with second derivatives 0 and -0.03, the value at 50 is
        // -0.03·50³/600 + (1 + 0.03·100/6)·50 = -6.25 + 75 = 68.75, which rounds to 69.
        assertEquals(69, hill[50]);
        assertEquals(100, hill[100]);
        // Past the last point at x = 200, the table holds that point's 0.
        assertEquals(0, hill[255]);
        // The end values are zero, as in a natural spline; the middle value solves (200/3)·M = -1
        // - 1, giving -0.03.
        assertArrayEquals(new double[]{0, -0.03, 0},
                LightFilterHelper.solveSplineCoefficients(new CurvePoint(0, 0), new CurvePoint(100, 100),
                        new CurvePoint(200, 0)), 1e-9);
        int[] lifted = curve(40, 90, 255, 255);
        // Below the first point at x = 40, the table holds its 90.
        assertEquals(90, lifted[0]);
        assertEquals(90, lifted[39]);
    }

    @Test
    public void curvesMapTheCompositeThenEachChannel() {
        LightFilter filter = new LightFilter();
        filter.compositeCurve = curve(0, 0, 128, 200, 255, 255);
        filter.redCurve = curve(0, 255, 255, 255);
        // Green shows the composite curve, 128 becoming 200. The red curve maps every level to
        // 255, so red is 255 whatever the composite gives. Blue at 255 stays 255.
        int out = apply(filter, Color.rgb(10, 128, 255));
        assertEquals(255, Color.red(out));
        assertEquals(200, Color.green(out));
        assertEquals(255, Color.blue(out));
    }

    @Test
    public void eachAdjustmentMovesThePixelItsWay() {
        LightFilter brighter = new LightFilter();
        brighter.brightness = 20;
        // Brightness 20 adds 20 to each channel: 200, 120, 60 become 220, 140, 80.
        assertEquals(Color.rgb(220, 140, 80), apply(brighter, ORANGE));

        LightFilter contrast = new LightFilter();
        contrast.contrast = 50;
        // The expected values equal (v - 128)·1.5 + 128: 200 becomes 236, 120 becomes 116, and 60
        // becomes 26.
        assertEquals(Color.rgb(236, 116, 26), apply(contrast, ORANGE));

        LightFilter grey = new LightFilter();
        grey.saturation = 0;
        int g = apply(grey, ORANGE);
        assertTrue(Color.red(g) == Color.green(g) && Color.green(g) == Color.blue(g));

        LightFilter hue = new LightFilter();
        hue.hue = 180;
        int turned = apply(hue, ORANGE);
        // Turning the hue by 180 degrees moves orange toward blue.
        assertTrue(Color.blue(turned) > Color.red(turned));

        LightFilter exposure = new LightFilter();
        exposure.exposure = 1;
        // Exposure 1 doubles each channel: 50, 40, 20 become 100, 80, 40.
        assertEquals(Color.rgb(100, 80, 40), apply(exposure, Color.rgb(50, 40, 20)));

        LightFilter highlights = new LightFilter();
        highlights.highlights = -1;
        // Negative highlights dim white but leave a dark grey of 20 exactly as it was.
        assertTrue(Color.red(apply(highlights, Color.WHITE)) < 255);
        assertEquals(Color.rgb(20, 20, 20), apply(highlights, Color.rgb(20, 20, 20)));

        LightFilter shadows = new LightFilter();
        shadows.shadows = 1;
        // Positive shadows lift black but leave white unchanged.
        assertTrue(Color.red(apply(shadows, Color.BLACK)) > 0);
        assertEquals(Color.WHITE, apply(shadows, Color.WHITE));

        LightFilter warm = new LightFilter();
        warm.temperature = 0.5f;
        // Temperature 0.5 moves mid grey 128 up 20 in red and down 20 in blue, while green stays
        // at 128.
        assertEquals(Color.rgb(148, 128, 108), apply(warm, Color.rgb(128, 128, 128)));

        LightFilter tint = new LightFilter();
        tint.tintColor = 0xff00ff00;
        // An opaque pure-green tint replaces the orange entirely.
        assertEquals(Color.GREEN, apply(tint, ORANGE));
    }

    @Test
    public void theVignetteDarkensTheEdgesOfItsRectangleOnly() {
        LightFilter filter = new LightFilter();
        filter.vignetteAmount = 1f;
        filter.vignetteRadius = 0.3f;
        filter.vignetteFeather = 0.3f;
        Bitmap bitmap = filled(Color.WHITE);
        LightFilterHelper.applyFilter(bitmap, filter);
        // With radius 0.3 and feather 0.3 at amount 1, the centre stays white and the corner goes
        // fully black.
        assertEquals(Color.WHITE, bitmap.getPixel(10, 10));
        assertEquals(Color.BLACK, bitmap.getPixel(0, 0));

        // An offset of 10, 10 moves the undarkened spot from (10, 10) to (20, 20), so the old
        // centre now darkens.
        filter.offsetX = 10;
        filter.offsetY = 10;
        bitmap = filled(Color.WHITE);
        LightFilterHelper.applyFilter(bitmap, filter);
        assertEquals(Color.WHITE, bitmap.getPixel(20, 20));
        assertNotEquals(Color.WHITE, bitmap.getPixel(10, 10));
    }

    @Test
    public void grainAndPlasmaChangeThePixelsButPlasmaTypeZeroDrawsNothing() {
        LightFilter grain = new LightFilter();
        grain.grainAmount = 0.5f;
        Bitmap bitmap = filled(Color.GRAY);
        LightFilterHelper.applyFilter(bitmap, grain);
        // Grain varies from pixel to pixel, so two pixels of a flat grey fill differ.
        assertNotEquals(bitmap.getPixel(3, 4), bitmap.getPixel(9, 2));

        LightFilter plasma = new LightFilter();
        plasma.plasmaColor = 0xff0000;
        plasma.plasmaIntensity = 1;
        plasma.plasmaOpacity = 1;
        // With plasmaType left at 0, nothing is drawn despite full intensity and opacity.
        assertEquals(Color.GRAY, apply(plasma, Color.GRAY));
        plasma.plasmaType = 1;
        bitmap = filled(Color.GRAY);
        LightFilterHelper.applyFilter(bitmap, plasma);
        // Type 1 mixes in the red plasma colour, so red exceeds blue at the centre.
        assertTrue(Color.red(bitmap.getPixel(10, 10)) > Color.blue(bitmap.getPixel(10, 10)));
    }
}
