/*
 * Builds a fixed catalogue of light filters from raw resources and applies one to a bitmap through
 * two native routines from the lightfilter library. Applying a filter first calls renderPlasma2
 * with the filter's plasma fields, then calls applyAdjustment on the same bitmap with its curves,
 * colour, vignette and grain values. A separate pair of static methods turns control points into a
 * 256-entry lookup table. solveSplineCoefficients computes the spline's second derivatives, and
 * buildCurveTable evaluates the spline segment by segment, clamping each entry it writes to
 * 0..255.
 */
package com.bramerel.collage.musically.grid.lightfilter;

import android.content.Context;
import android.graphics.Bitmap;

import com.bramerel.editor.square.collage.maker.R;

import java.util.ArrayList;

public class LightFilterHelper {
    /**
     * Filters are kept in loadFilters order, and applyFilterAt indexes into this list, so a
     * resource's position in loadFilters is its index.
     */
    ArrayList<LightFilter> filters;

    static {
        // Runs once when the class is initialised, before either native method can be called. If
        // the library cannot be found, System.loadLibrary throws UnsatisfiedLinkError and the
        // class fails to initialise.
        System.loadLibrary("lightfilter");
    }

    public LightFilterHelper(Context context) {
        // Each instance parses every resource again, because loadFilters builds a new list on each
        // call.
        filters = loadFilters(context);
    }

    /**
     * Bound to native code in the lightfilter library; it receives a LightFilter's plasma fields
     * one by one, in this parameter order.
     */
    static native void renderPlasma2(Bitmap bitmap, int plasmaType, int plasmaColor, float plasmaScale, float plasmaIntensity, int plasmaBlendMode, float plasmaOpacity, float plasmaAngle, int plasmaSeed);

    /**
     * Parses each raw resource with LightFilter.fromRaw and appends it, giving 49 entries. The
     * order here fixes the indexes accepted by applyFilterAt, so inserting or reordering a line
     * shifts the index of every later filter.
     */
    public static ArrayList<LightFilter> loadFilters(Context context) {
        ArrayList<LightFilter> filterList = new ArrayList<>();
        filterList.add(LightFilter.fromRaw(context, R.raw.autumn));
        filterList.add(LightFilter.fromRaw(context, R.raw.basic));
        filterList.add(LightFilter.fromRaw(context, R.raw.cp0));
        filterList.add(LightFilter.fromRaw(context, R.raw.basicgreen));
        filterList.add(LightFilter.fromRaw(context, R.raw.basicwarm));
        filterList.add(LightFilter.fromRaw(context, R.raw.bluehdr));
        filterList.add(LightFilter.fromRaw(context, R.raw.cporiginal));
        filterList.add(LightFilter.fromRaw(context, R.raw.pink));
        filterList.add(LightFilter.fromRaw(context, R.raw.retrox));
        filterList.add(LightFilter.fromRaw(context, R.raw.cfr));
        filterList.add(LightFilter.fromRaw(context, R.raw.darkhdr));
        filterList.add(LightFilter.fromRaw(context, R.raw.deneysel));
        filterList.add(LightFilter.fromRaw(context, R.raw.depblue));
        filterList.add(LightFilter.fromRaw(context, R.raw.dx));
        filterList.add(LightFilter.fromRaw(context, R.raw.bluehdr2));
        filterList.add(LightFilter.fromRaw(context, R.raw.cmylmz));
        filterList.add(LightFilter.fromRaw(context, R.raw.pink2));
        filterList.add(LightFilter.fromRaw(context, R.raw.elegant));
        filterList.add(LightFilter.fromRaw(context, R.raw.hdrsimple));
        filterList.add(LightFilter.fromRaw(context, R.raw.retro1));
        filterList.add(LightFilter.fromRaw(context, R.raw.greenx));
        filterList.add(LightFilter.fromRaw(context, R.raw.weirdo));
        filterList.add(LightFilter.fromRaw(context, R.raw.retrosepia));
        filterList.add(LightFilter.fromRaw(context, R.raw.gangam));
        filterList.add(LightFilter.fromRaw(context, R.raw.hhdrx));
        filterList.add(LightFilter.fromRaw(context, R.raw.interest));
        filterList.add(LightFilter.fromRaw(context, R.raw.nostalgic));
        filterList.add(LightFilter.fromRaw(context, R.raw.retro4));
        filterList.add(LightFilter.fromRaw(context, R.raw.vignette));
        filterList.add(LightFilter.fromRaw(context, R.raw.old1));
        filterList.add(LightFilter.fromRaw(context, R.raw.old2));
        filterList.add(LightFilter.fromRaw(context, R.raw.old3));
        filterList.add(LightFilter.fromRaw(context, R.raw.old4));
        filterList.add(LightFilter.fromRaw(context, R.raw.old5));
        filterList.add(LightFilter.fromRaw(context, R.raw.bw));
        filterList.add(LightFilter.fromRaw(context, R.raw.bw2));
        filterList.add(LightFilter.fromRaw(context, R.raw.bw3));
        filterList.add(LightFilter.fromRaw(context, R.raw.bw4));
        filterList.add(LightFilter.fromRaw(context, R.raw.bw5));
        filterList.add(LightFilter.fromRaw(context, R.raw.bw6));
        filterList.add(LightFilter.fromRaw(context, R.raw.bw8));
        filterList.add(LightFilter.fromRaw(context, R.raw.bw9));
        filterList.add(LightFilter.fromRaw(context, R.raw.bw10));
        filterList.add(LightFilter.fromRaw(context, R.raw.us1));
        filterList.add(LightFilter.fromRaw(context, R.raw.us2));
        filterList.add(LightFilter.fromRaw(context, R.raw.painty));
        filterList.add(LightFilter.fromRaw(context, R.raw.paint));
        filterList.add(LightFilter.fromRaw(context, R.raw.cartt));
        filterList.add(LightFilter.fromRaw(context, R.raw.acaip));
        return filterList;
    }

    /**
     * Fills a 256-entry lookup table by cubic spline interpolation through the points;
     * entries before the first and after the last point keep that point's value.
     */
    public static void buildCurveTable(CurvePoint[] points, int[] table) {
        int segment = 0;
        // Second derivatives are computed once for all points; segment i uses entries i and i + 1.
        double[] secondDerivatives = solveSplineCoefficients(points);
        // Points must be sorted by ascending x. With fewer than two points there is no segment,
        // and the table is left untouched.
        while (segment < points.length - 1) {
            int x;
            CurvePoint start = points[segment];
            CurvePoint end = points[segment + 1];
            // Only for the first segment, entries below the first point's x are filled flat; for
            // example, with a first point (64, 10), table[0..63] all become 10.
            if (segment == 0 && start.x > 0) {
                for (x = 0; x < start.x; x++) {
                    if (x < 256) {
                        table[x] = Math.round(start.y);
                        if (table[x] < 0) {
                            table[x] = 0;
                        }
                        if (table[x] > 255) {
                            table[x] = 255;
                        }
                    }
                }
            }
            // A segment covers start.x inclusive to end.x exclusive, so the next segment writes
            // end.x. When two points share an x, this loop body never runs.
            for (x = start.x; x < end.x; x++) {
                // t goes from 0 at start.x toward 1 at end.x, and oneMinusT is its complement.
                double t = ((double) (x - start.x)) / ((double) (end.x - start.x));
                double oneMinusT = 1.0d - t;
                double spanTerm = ((double) (end.x - start.x)) * ((double) (end.x - start.x));
                double startCurvature = (((oneMinusT * oneMinusT) * oneMinusT) - oneMinusT) * secondDerivatives[segment];
                // Spline correction ((1-t)^3-(1-t))*M[i] + (t^3-t)*M[i+1], which is scaled below
                // by h*h/6, where h is the segment width.
                double curvature = ((((t * t) * t) - t) * secondDerivatives[segment + 1]) + startCurvature;
                double linear = (t * ((double) end.y)) + (((double) start.y) * oneMinusT);
                spanTerm /= 6.0d;
                // An x beyond 255 is skipped rather than written, so points past 255 do not
                // overflow the 256-entry table.
                if (x < 256) {
                    // With two points (0,0) and (255,255), both second derivatives are 0 and only
                    // the linear term remains: x = 128 gives t = 128/255 and the value 128, so the
                    // table is the identity.
                    table[x] = (int) Math.round(linear + (curvature * spanTerm));
                    // Spline overshoot between points is clamped back into 0..255.
                    if (table[x] < 0) {
                        table[x] = 0;
                    }
                    if (table[x] > 255) {
                        table[x] = 255;
                    }
                }
            }
            // Entries from the last point's x up to 255 take its y.
            if (segment == points.length - 2 && end.x <= 255) {
                for (x = end.x; x < 256; x++) {
                    if (x < 256) {
                        table[x] = Math.round(end.y);
                        if (table[x] < 0) {
                            table[x] = 0;
                        }
                        if (table[x] > 255) {
                            table[x] = 255;
                        }
                    }
                }
            }
            segment++;
        }
    }

    public static void applyFilter(Bitmap bitmap, LightFilter lightFilter) {
        // renderPlasma2 runs first on the bitmap; applyAdjustment then runs on the same bitmap
        // with the remaining filter fields.
        renderPlasma2(bitmap, lightFilter.plasmaType, lightFilter.plasmaColor, lightFilter.plasmaScale, lightFilter.plasmaIntensity, lightFilter.plasmaBlendMode, lightFilter.plasmaOpacity, lightFilter.plasmaAngle, lightFilter.plasmaSeed);
        // The last four adjustment arguments describe a rectangle of the bitmap's size moved by
        // the offsets. For a 400x300 bitmap with offsets (10, 20), left and top are 10 and 20, and
        // right and bottom are 410 and 320.
        int width = bitmap.getWidth() + lightFilter.offsetX;
        int height = bitmap.getHeight() + lightFilter.offsetY;
        applyAdjustment(bitmap, lightFilter.compositeCurve, lightFilter.redCurve, lightFilter.greenCurve, lightFilter.blueCurve, lightFilter.brightness, lightFilter.contrast, lightFilter.hue, lightFilter.saturation, lightFilter.exposure, lightFilter.highlights, lightFilter.shadows, lightFilter.temperature, lightFilter.tintColor, lightFilter.vignetteAmount, lightFilter.vignetteRadius, lightFilter.vignetteFeather, lightFilter.offsetX, lightFilter.offsetY, width, height, lightFilter.getGrainAmount());
    }

    /**
     * Solves the tridiagonal system of a natural cubic spline through the points
     * and returns the second derivative at each point.
     */
    public static double[] solveSplineCoefficients(CurvePoint... points) {
        int i = 0;
        int length = points.length;
        // Each row holds the sub-diagonal, diagonal and super-diagonal of a tridiagonal matrix in
        // columns 0, 1 and 2.
        double[][] matrix = new double[length][3];
        double[] rhs = new double[length];
        // The first and last rows have 1 on the diagonal and a zero right side, which pins the end
        // second derivatives to 0. An empty points array throws ArrayIndexOutOfBoundsException
        // here.
        matrix[0][1] = 1.0d;
        for (int row = 1; row < length - 1; row++) {
            matrix[row][0] = ((double) (points[row].x - points[row - 1].x)) / 6.0d;
            matrix[row][1] = ((double) (points[row + 1].x - points[row - 1].x)) / 3.0d;
            matrix[row][2] = ((double) (points[row + 1].x - points[row].x)) / 6.0d;
            // The right side is the change of slope at this point: the next interval's slope minus
            // the previous interval's slope, computed in float.
            rhs[row] = ((((float) points[row + 1].y) - ((float) points[row].y)) / ((float) (points[row + 1].x - points[row].x))) - ((((float) points[row].y) - ((float) points[row - 1].y)) / ((float) (points[row].x - points[row - 1].x)));
        }
        matrix[length - 1][1] = 1.0d;
        // Forward elimination clears the sub-diagonal; the backward pass below then clears the
        // super-diagonal, leaving a diagonal system to divide out.
        for (int row = 1; row < length; row++) {
            double factor = matrix[row][0] / matrix[row - 1][1];
            matrix[row][1] -= matrix[row - 1][2] * factor;
            matrix[row][0] = 0.0d;
            rhs[row] = rhs[row] - (rhs[row - 1] * factor);
        }
        for (int row = length - 2; row >= 0; row--) {
            double factor = matrix[row][2] / matrix[row + 1][1];
            matrix[row][1] -= matrix[row + 1][0] * factor;
            matrix[row][2] = 0.0d;
            rhs[row] = rhs[row] - (factor * rhs[row + 1]);
        }
        double[] result = new double[length];
        while (i < length) {
            // For (0,0), (128,64), (255,255), only the middle row is non-trivial: its right side
            // is 191/127 - 64/128 ≈ 1.004 and its diagonal is 255/3 = 85, so the result is about
            // {0, 0.0118, 0}.
            result[i] = rhs[i] / matrix[i][1];
            i++;
        }
        return result;
    }

    /**
     * Receives the filter's curve tables and adjustment values; left, top, right and bottom come
     * from applyFilter's offset rectangle.
     */
    static native void applyAdjustment(Bitmap bitmap, int[] compositeCurve, int[] redCurve, int[] greenCurve, int[] blueCurve, int brightness, int contrast, int hue, float saturation, float exposure, float highlights, float shadows, float temperature, int tintColor, float vignetteAmount, float vignetteRadius, float vignetteFeather, int left, int top, int right, int bottom, float grainAmount);

    public void applyFilterAt(Bitmap bitmap, int index) {
        // The index follows loadFilters order; any value outside 0..48 makes ArrayList.get throw
        // IndexOutOfBoundsException.
        LightFilter lightFilter = this.filters.get(index);
        applyFilter(bitmap, lightFilter);
    }
}
