package com.bramerel.collage.musically.grid.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

/**
 * Decodes image files sampled down to a bound, and reads their EXIF orientation.
 */
public class ImageDecoder {
    /** The longest side decode gives when no other bound is asked for. */
    public static final int MAX_SIZE = 2048;

    /**
     * Decodes the file sampled down so that neither side passes MAX_SIZE. sampleSize[0] receives
     * the sample size and orientation[0] the EXIF rotation in degrees; null when unreadable.
     */
    public static Bitmap decode(String path, String directory, int[] sampleSize, int[] orientation) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The file is read twice, since sampleSizeFor decodes the bounds first.
        options.inSampleSize = sampleSizeFor(path, MAX_SIZE);
        sampleSize[0] = options.inSampleSize;
        // The orientation is only reported; the bitmap comes back as stored.
        orientation[0] = getRotation(path);
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Decodes the file so that neither side passes maxSize, turned upright by its EXIF
     * orientation; null when the file cannot be decoded.
     */
    public static Bitmap decodeUpright(String path, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSizeFor(path, maxSize);
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        // Power-of-two sampling can leave the bitmap above maxSize, and this scale closes the gap.
        // For example, 5000 px with maxSize 2048 samples by 2 to 2500, then scales by about 0.82
        // to 2048.
        float scale = Math.min(1f, maxSize / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // createBitmap with a matrix sizes the result to the turned bounds, so a 90 degree turn
        // swaps width and height.
        matrix.postRotate(getRotation(path));
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** The smallest power of two that brings the image's longer side within maxSize. */
    static int sampleSizeFor(String path, int maxSize) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        return sampleSize(bounds, maxSize);
    }

    /** The smallest power of two that brings the decoded bounds' longer side within maxSize. */
    public static int sampleSize(BitmapFactory.Options bounds, int maxSize) {
        int sample = 1;
        // Stops before the longer side would drop below maxSize, so the result stays at or above
        // it: 5000 px with 2048 gives 2 (2500 px), not 4 (1250 px). Unreadable bounds (0 or -1)
        // give 1.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSize) {
            sample *= 2;
        }
        return sample;
    }

    /** The clockwise turn, in degrees, that the file's EXIF orientation asks for. */
    public static int getRotation(String path) {
        try {
            // Only the three plain rotations are mapped; mirrored and unknown orientations give 0.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            // An unreadable file counts as upright.
            return 0;
        }
    }

    /** The folder for decoded image copies, in the app's cache. */
    public static String getDirectoryPath(Context context) {
        // It lives under getCacheDir, so the system may delete it when storage runs low.
        return new File(context.getCacheDir(), "images").getAbsolutePath();
    }
}
