/*
 * Draws one sticker bitmap through a matrix and edits that matrix by touch. ACTION_DOWN hit-tests
 * the remove icon, then the scale icon, then the sticker's bounds, and picks a mode. ACTION_MOVE
 * then either translates by the step since the last event or rescales a snapshot taken at the
 * down. When no matrix is given, the first placement waits for onSizeChanged, because it needs the
 * view's width.
 */
package com.bramerel.collage.musically.grid.stickerlibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.bramerel.collage.musically.grid.canvas.CanvasItem;

/**
 * A sticker placed over the image. A drag moves it; while it is selected, its remove icon (top
 * left) removes it and dragging its scale icon (bottom right) scales it about its centre.
 */
public class StickerView extends CanvasItem {
    private static final int NONE = 0, MOVE = 1, SCALE = 2;

    final Bitmap bitmap;
    final Bitmap removeIcon;
    final Bitmap scaleIcon;
    final Matrix matrix = new Matrix();
    /**
     * Snapshot taken when scaling starts; each move rebuilds the matrix from it, so the scale does
     * not compound across events.
     */
    private final Matrix startMatrix = new Matrix();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set once the matrix is placed, so a later size change does not reset a moved or scaled
     * sticker.
     */
    private boolean placed;
    private int mode = NONE;
    private float lastX, lastY, startDistance, startCenterX, startCenterY;

    /**
     * The matrix places the bitmap; with null the sticker is centred at a third of the view's
     * width once the view has a size.
     */
    public StickerView(Context context, Bitmap bitmap, Matrix matrix, Bitmap removeIcon, Bitmap scaleIcon,
                       int resId, String filePath) {
        super(context);
        this.bitmap = bitmap;
        this.removeIcon = removeIcon;
        this.scaleIcon = scaleIcon;
        if (matrix != null) {
            this.matrix.set(matrix);
            placed = true;
        }
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3);
        borderPaint.setColor(0xffffffff);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!placed && w > 0) {
            // Fits the sticker to a third of the width but never enlarges it. A 900-pixel view
            // with a 600-pixel bitmap gives 0.5, a 300-pixel sticker centred at x 300; a 200-pixel
            // bitmap would give 1.5, capped at 1.
            float scale = Math.min(1f, w / 3f / bitmap.getWidth());
            matrix.setScale(scale, scale);
            matrix.postTranslate((w - bitmap.getWidth() * scale) / 2, (h - bitmap.getHeight() * scale) / 2);
            placed = true;
        }
    }

    /** The sticker's rectangle in view coordinates. */
    RectF getBounds() {
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(rect);
        return rect;
    }

    private static boolean isNear(float x, float y, float cx, float cy, Bitmap icon) {
        // The hit area reaches an icon's full width and height on each side of the corner, twice
        // the drawn icon, which is centred on that corner.
        return Math.abs(x - cx) <= icon.getWidth() && Math.abs(y - cy) <= icon.getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap, matrix, paint);
        if (isSelected()) {
            RectF rect = getBounds();
            canvas.drawRect(rect, borderPaint);
            canvas.drawBitmap(removeIcon, rect.left - removeIcon.getWidth() / 2f, rect.top - removeIcon.getHeight() / 2f, paint);
            canvas.drawBitmap(scaleIcon, rect.right - scaleIcon.getWidth() / 2f, rect.bottom - scaleIcon.getHeight() / 2f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        RectF rect = getBounds();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The remove test comes first, so when the two corners' areas overlap on a tiny
                // sticker, the tap removes it.
                if (isSelected() && isNear(x, y, rect.left, rect.top, removeIcon)) {
                    ((ViewGroup) getParent()).removeView(this);
                    return true;
                }
                if (isSelected() && isNear(x, y, rect.right, rect.bottom, scaleIcon)) {
                    mode = SCALE;
                    startMatrix.set(matrix);
                    startCenterX = rect.centerX();
                    startCenterY = rect.centerY();
                    // A down exactly at the centre gives a distance of 0, which the move branch
                    // checks so it never divides by it.
                    startDistance = (float) Math.hypot(x - startCenterX, y - startCenterY);
                } else if (rect.contains(x, y)) {
                    mode = MOVE;
                    notifySelected();
                } else {
                    // Returning false for a touch outside deselects this sticker and lets the
                    // gesture go to views beneath; this view then gets no more events of that
                    // gesture.
                    setSelected(false);
                    invalidate();
                    return false;
                }
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == MOVE) {
                    matrix.postTranslate(x - lastX, y - lastY);
                } else if (mode == SCALE && startDistance > 0) {
                    // Scale is the ratio of the current distance from the centre to the starting
                    // one: 100 at the start and 150 now give 1.5, applied about the starting
                    // centre.
                    float scale = (float) Math.hypot(x - startCenterX, y - startCenterY) / startDistance;
                    matrix.set(startMatrix);
                    matrix.postScale(scale, scale, startCenterX, startCenterY);
                }
                lastX = x;
                lastY = y;
                break;
            default:
                // Up, cancel and every other action end the gesture until the next down.
                mode = NONE;
                break;
        }
        invalidate();
        return true;
    }
}
