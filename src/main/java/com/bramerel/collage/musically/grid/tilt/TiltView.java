package com.bramerel.collage.musically.grid.tilt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the image sharp inside the focus area over the blurred backdrop, scaled to fit the
 * display; a touch moves the focus there.
 */
public class TiltView extends View {
    public final TiltController tiltController;
    private final Bitmap image;
    private final Bitmap backdrop;
    private final float scale;

    public TiltView(Context context, Bitmap image, Bitmap backdrop, int displayWidth, int displayHeight,
                    TiltSettings settings) {
        super(context);
        this.image = image;
        this.backdrop = backdrop;
        // Room is left under the image for the fragment's buttons.
        this.scale = Math.min(displayWidth / (float) image.getWidth(), displayHeight * 0.7f / image.getHeight());
        // Edits go to a copy, so the caller's settings change only when something applies them;
        // null starts from the defaults.
        this.tiltController = new TiltController(settings == null ? new TiltSettings() : settings.copy());
    }

    /**
     * Draws the image at its own size: the backdrop where the focus fades out, the image where it
     * is sharp. Used by the view and by whoever applies the settings to the image.
     */
    public static void drawTilt(Canvas canvas, Bitmap image, Bitmap backdrop, TiltSettings settings) {
        int w = image.getWidth();
        int h = image.getHeight();
        if (settings.mode == TiltSettings.TiltMode.NONE) {
            canvas.drawBitmap(image, 0, 0, null);
            return;
        }
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // Stretched to the image's size, so the backdrop may be any size.
        canvas.drawBitmap(backdrop, null, new RectF(0, 0, w, h), paint);
        // The mask below cuts only this layer's sharp image; the backdrop stays under it.
        int layer = canvas.saveLayer(0, 0, w, h, null);
        canvas.drawBitmap(image, 0, 0, paint);
        float cx = settings.x * w;
        float cy = settings.y * h;
        // At least 1 px, since a gradient needs a positive radius; e.g. 0.3 of a 1000 x 600 image
        // gives 180.
        float r = Math.max(1f, settings.radius * Math.min(w, h));
        int opaque = 0xff000000;
        Paint mask = new Paint();
        mask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        if (settings.mode == TiltSettings.TiltMode.RADIAL) {
            // Sharp out to 60% of the radius, fading to the backdrop at the radius; beyond it
            // CLAMP keeps the mask transparent.
            mask.setShader(new RadialGradient(cx, cy, r, new int[]{opaque, opaque, 0}, new float[]{0f, 0.6f, 1f},
                    Shader.TileMode.CLAMP));
        } else {
            // A horizontal band from cy - r to cy + r, sharp over its middle 40%: with r at 180,
            // that is 144 px.
            mask.setShader(new LinearGradient(0, cy - r, 0, cy + r, new int[]{0, opaque, opaque, 0},
                    new float[]{0f, 0.3f, 0.7f, 1f}, Shader.TileMode.CLAMP));
        }
        canvas.drawRect(0, 0, w, h, mask);
        canvas.restoreToCount(layer);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sized to the scaled image, whatever the parent offers.
        setMeasuredDimension(Math.round(image.getWidth() * scale), Math.round(image.getHeight() * scale));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.scale(scale, scale);
        drawTilt(canvas, image, backdrop, tiltController.settings);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The touch becomes fractions of the shown image; moveFocus clamps them to 0..1.
        tiltController.moveFocus(event.getX() / (image.getWidth() * scale), event.getY() / (image.getHeight() * scale));
        return true;
    }

    /**
     * Holds the settings the view draws and changes them.
     */
    public class TiltController {
        public final TiltSettings settings;

        TiltController(TiltSettings settings) {
            this.settings = settings;
        }

        public void setMode(TiltSettings.TiltMode mode) {
            settings.mode = mode;
            invalidate();
        }

        /** Moves the focus centre, given as fractions of the image, kept within the image. */
        void moveFocus(float x, float y) {
            settings.x = Math.max(0f, Math.min(1f, x));
            settings.y = Math.max(0f, Math.min(1f, y));
            invalidate();
        }
    }
}
