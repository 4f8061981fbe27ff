/*
 * Shows a bitmap scaled to fit the screen with a crop rectangle over it that can be resized, moved
 * and locked to an aspect ratio, and reports that rectangle in source pixels. The constructor
 * sizes margins, touch radius and handles from the smaller screen side, scales the bitmap and
 * starts the crop over the whole image. Four shared corner points hold the rectangle. onTouchEvent
 * routes touches to dragPoint or translateCrop, and each change ends in updateHandles, which
 * rebuilds midpoints and handle rectangles from the corners. setMode picks the ratio that
 * applyAspectRatio and dragPoint enforce.
 */
package com.bramerel.collage.musically.grid.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.bramerel.editor.square.collage.maker.R;

public class CropView extends View {

   final float cornerScale = 2f;
   RectF topHandle;
   PointF topMid;
   RectF bottomHandle;
   PointF bottomMid;
   RectF leftHandle;
   PointF leftMid;
   RectF rightHandle;
   PointF rightMid;

  /**
   * Factor from the displayed bitmap back to the source image; the position getters multiply by
   * it.
   */
  public int sampleSize;
  Bitmap bitmap;
  int bitmapWidth;
  int bitmapHeight;
  /**
   * Screen pixels per bitmap pixel; the smaller of the width and height ratios is used, so the
   * whole image is shown.
   */
  float imageScale;
  int cropMinSize;
  float touchRadius;

  Matrix imageMatrix;
  PointF originalTopLeft;
  /**
   * These four corners are the crop rectangle; dragPoint and translateCrop move them, and the
   * midpoints and handle rectangles are derived from them.
   */
  PointF topLeft;
  PointF bottomLeft;
  PointF topRight;
  PointF bottomRight;
  /**
   * Edges of the drawn image in view coordinates; the crop is kept within them.
   */
  int leftBound;
  int topBound;
  int rightBound;
  int bottomBound;
  float cropWidth;
  float cropHeight;

  int margin;
  float minCropGap;
  float handleHalfWidth;
  float handleHalfHeight;
  float handleCornerRadius;
  Paint borderPaint;
  Paint bitmapPaint;
  Paint linePaint;
  Paint handlePaint;
  Paint clearPaint;
  float lastTouchX;
  float lastTouchY;
  /**
   * The corner or edge midpoint grabbed on ACTION_DOWN, or null when the touch moves the crop or
   * hits nothing.
   */
  PointF activePoint;
  boolean isResizing;
  boolean isMovingCrop;
  int cropMode;
  float aspectRatio;
  int orientation;
  int viewWidth;
  int viewHeight;

  public CropView(Context context, String filePath, int vWidth, int vHeight,
                  Bitmap sourceBitmap,int sampleSize){
    super(context);
    bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    imageScale = 1.0f;
    cropMinSize = 50;
    linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    margin = 25;
    this.sampleSize = 1;
    isResizing = false;
    leftBound = margin;
    cropMode = 0;
    isMovingCrop = false;
    aspectRatio = 1.0f;
    handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    touchRadius = 25;
    handleHalfWidth = 15;
    handleCornerRadius = 6;
    handleHalfHeight = 10;
    orientation = 0;
    minCropGap = 70;
    topBound = leftBound;
    linePaint.setStrokeWidth(3);
    linePaint.setColor(0xffffffff);
    borderPaint = new Paint(linePaint);
    borderPaint.setStrokeWidth(4);
    handlePaint.setColor(0xffffffff);
    clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    // Sizes follow the smaller screen side; for example, 1080 by 1920 gives cropMinSize 72, margin
    // and touch radius 36, minCropGap 180, handle half sizes 27 and 36, and corner radius 21.6.
    float minSize = Math.min(vHeight,vWidth);
    cropMinSize = (int)(minSize/15);
    // An even cropMinSize makes margin exactly half of it, so onMeasure's added cropMinSize leaves
    // one margin on each side; for example, 1065 gives 71, trimmed to 70.
    if(cropMinSize%2 == 1){
      cropMinSize -= 1;
    }
    margin = cropMinSize/2;
    leftBound = margin;
    topBound = margin;
    touchRadius = margin;
    minCropGap = minSize/6;
    handleHalfHeight = minSize /40;
    handleHalfWidth = minSize/30;
    handleCornerRadius = minSize/50;
    this.viewWidth = vWidth;
    this.viewHeight = vHeight;

    // With no bitmap given, it is decoded from filePath, and the decoder's sample size and
    // orientation are kept.
    if(sourceBitmap == null) {
      int[] decodedSampleSize = new int[1];
      int[] orientation = new int[1];
      this.bitmap = ImageDecoder.decode(filePath, ImageDecoder.getDirectoryPath(context), decodedSampleSize, orientation);
      this.sampleSize = decodedSampleSize[0];
      this.orientation = orientation[0];
    }else{
      this.bitmap = sourceBitmap;
      this.sampleSize = sampleSize;
    }

    float height = context.getResources().getDimension(R.dimen.crop_button_size) * 1.2f;
    float toolbarHeight = context.getResources().getDimension(R.dimen.toolbar_height);
    // Without a bitmap none of the points, handles or the matrix exist; onDraw and onTouchEvent
    // check topLeft for this.
    if(bitmap != null) {
      this.bitmapWidth = this.bitmap.getWidth();
      this.bitmapHeight = this.bitmap.getHeight();
      float scaleRatioX = (vWidth - cropMinSize) / (float) this.bitmapWidth;
      float scaleRatioY = (vHeight-cropMinSize-height-toolbarHeight) / (float) this.bitmapHeight;
      // For example, a 2000 by 1500 bitmap on a 1080 wide screen, if the height allows, gets (1080
      // - 72) / 2000 = 0.504 and a 1008 by 756 crop.
      this.imageScale = Math.min(scaleRatioX, scaleRatioY);

      imageMatrix = new Matrix();
      imageMatrix.postScale(this.imageScale, this.imageScale);
      // The image is offset by margin, the same as leftBound and topBound, so the getters subtract
      // those bounds to reach bitmap coordinates.
      imageMatrix.postTranslate(margin, margin);

      cropWidth = Math.round(this.bitmapWidth * this.imageScale);
      cropHeight = Math.round(this.bitmapHeight * this.imageScale);
      originalTopLeft = new PointF(leftBound, topBound);
      topLeft = new PointF(leftBound, topBound);
      bottomLeft = new PointF(leftBound, topBound + cropHeight);
      topRight = new PointF(leftBound + cropWidth, topBound);
      bottomRight = new PointF(leftBound + cropWidth, topBound + cropHeight);
      rightBound = (int) (cropWidth + leftBound);
      bottomBound = (int) (cropHeight + leftBound);
      leftMid = new PointF(leftBound, topBound + cropHeight / 2.0f);
      rightMid = new PointF(rightBound, topBound + cropHeight / 2.0f);
      topMid = new PointF(leftBound + cropWidth / 2.0f, topBound);
      bottomMid = new PointF(leftBound + cropWidth / 2.0f, bottomBound);
      topHandle = new RectF(topMid.x - handleHalfWidth, topMid.y - handleHalfHeight,
          topMid.x + handleHalfWidth, topMid.y + handleHalfHeight);
      bottomHandle = new RectF(bottomMid.x - handleHalfWidth, bottomMid.y - handleHalfHeight,
          bottomMid.x + handleHalfWidth, bottomMid.y + handleHalfHeight);
      leftHandle = new RectF(leftMid.x - handleHalfHeight, leftMid.y - handleHalfWidth,
          leftMid.x + handleHalfHeight, leftMid.y + handleHalfWidth);
      rightHandle = new RectF(rightMid.x - handleHalfHeight, rightMid.y - handleHalfWidth,
          rightMid.x + handleHalfHeight, rightMid.y + handleHalfWidth);
    }
  }

  /**
   * Replaces the crop with the largest rectangle of aspectRatio centered in the image: a wider
   * image keeps full height and narrows the width, otherwise full width is kept. For example, 1008
   * by 756 at ratio 1 gives left edge 36 + (1008 - 756) / 2 = 162 and a 756 square.
   */
  private void applyAspectRatio(){
    topLeft.x = margin;
    topLeft.y = margin;
    bottomLeft.x = margin;
    topRight.y = margin;

    if (cropWidth / cropHeight > aspectRatio) {
      topLeft.x = leftBound + (cropWidth - Math.round(cropHeight * aspectRatio)) / 2.0f;
      bottomLeft.x = topLeft.x;
      bottomLeft.y = bottomBound;
      bottomRight.y = bottomLeft.y;
      topRight.x = topLeft.x + cropHeight * aspectRatio;
      bottomRight.x = topLeft.x + cropHeight * aspectRatio;
    } else {
      topLeft.y = topBound + (cropHeight - Math.round(cropWidth / aspectRatio)) / 2.0f;
      topRight.y = topLeft.y;
      bottomLeft.y = topRight.y + cropWidth / aspectRatio;
      bottomRight.y = topRight.y + cropWidth / aspectRatio;
      topRight.x = rightBound;
      bottomRight.x = rightBound;
    }
    updateHandles();
  }

  /**
   * The squared distance is compared with 2 r squared, so a corner counts within touchRadius times
   * the square root of 2. Corners are tried in a fixed order, so where they overlap the first
   * listed wins; null means none.
   */
  PointF findCornerAt(float x, float y) {
    PointF corner = null;
    if (((x - topLeft.x) * (x - topLeft.x)) + ((y - topLeft.y) * (y - topLeft.y)) < 2 * touchRadius * touchRadius) {
      corner = topLeft;
    }
    else if (((x - bottomLeft.x) * (x - bottomLeft.x)) + ((y - bottomLeft.y) * (y - bottomLeft.y)) < 2 * touchRadius * touchRadius) {
      corner = bottomLeft;
    }
    else if (((x - topRight.x) * (x - topRight.x)) + ((y - topRight.y) * (y - topRight.y)) < 2 * touchRadius * touchRadius) {
      corner = topRight;
    }
    else if (((x - bottomRight.x) * (x - bottomRight.x)) + ((y - bottomRight.y) * (y - bottomRight.y)) < 2 * touchRadius * touchRadius) {
      corner = bottomRight;
    }
    return corner;
  }

  /**
   * Must follow any corner change: each edge midpoint goes to the middle of its side, and each
   * handle rectangle is rebuilt around it, longer along its side.
   */
  void updateHandles() {
    rightMid.x = topRight.x;
    leftMid.x = topLeft.x;
    topMid.y = topLeft.y;
    bottomMid.y = bottomLeft.y;

    rightMid.y = topLeft.y + ((bottomLeft.y - topLeft.y) / 2.0f);
    leftMid.y = topLeft.y + ((bottomLeft.y - topLeft.y) / 2.0f);

    bottomMid.x = topLeft.x + ((topRight.x - topLeft.x) / 2.0f);
    topMid.x = topLeft.x + ((topRight.x - topLeft.x) / 2.0f);
    topHandle.set(topMid.x - handleHalfWidth, topMid.y - handleHalfHeight,
        topMid.x + handleHalfWidth, topMid.y + handleHalfHeight);
    bottomHandle.set(bottomMid.x - handleHalfWidth, bottomMid.y - handleHalfHeight,
        bottomMid.x + handleHalfWidth, bottomMid.y + handleHalfHeight);
    leftHandle.set(leftMid.x - handleHalfHeight, leftMid.y - handleHalfWidth,
        leftMid.x + handleHalfHeight, leftMid.y + handleHalfWidth);
    rightHandle.set(rightMid.x - handleHalfHeight, rightMid.y - handleHalfWidth,
        rightMid.x + handleHalfHeight, rightMid.y + handleHalfWidth);
  }

  /**
   * Clamps the touch to the image, then turns an edge midpoint into a corner with one coordinate
   * locked: left and top move topLeft, right and bottom move bottomRight. In ratio modes y follows
   * from the change in x; for example, topLeft moved 60 right at ratio 2 moves 30 down. Only the
   * dragged corner's two edges change.
   */
  void dragPoint(PointF corner, float x, float y) {
    if (x < leftBound) {
      x = leftBound;
    }

    if (x > rightBound) {
      x = rightBound;
    }

    if (y < leftBound) {
      y = leftBound;
    }

    if (y > bottomBound) {
      y = bottomBound;
    }

    if (corner == leftMid) {
      corner = topLeft;
      y = topLeft.y;
    } else if (corner == topMid) {
      corner = topLeft;
      x = topLeft.x;
    } else if (corner == rightMid) {
      corner = bottomRight;
      y = bottomRight.y;
    } else if (corner == bottomMid) {
      corner = bottomRight;
      x = bottomRight.x;
    }

    if (corner == topLeft) {
      if(cropMode != 0) {
        y = topLeft.y + ((x - topLeft.x) / aspectRatio);
        // If the ratio pushes the corner past the top, it is pinned there and x is recomputed from
        // the current height so the ratio still holds.
        if (y < leftBound) {
          y = topBound;
          x = topRight.x - ((bottomLeft.y - topBound) * aspectRatio);
        }
      }

      // The whole move is dropped unless the crop stays at least minCropGap wide and tall, so the
      // rectangle never inverts.
      if (x <= topRight.x - minCropGap && y <= bottomLeft.y - minCropGap) {
        leftMid.x = x;
        bottomLeft.x = x;
        topLeft.x = x;

        topMid.y = y;
        topRight.y = y;
        topLeft.y = y;
      }
      else {
        return;
      }
    }
    else if (corner == bottomLeft) {
      if(cropMode != 0) {
        y = bottomLeft.y + ((bottomLeft.x - x) / aspectRatio);
        if (y > bottomBound) {
          y = bottomBound;
          x = bottomRight.x - ((bottomBound - topLeft.y) * aspectRatio);
        }
      }

      if (x <= bottomRight.x - minCropGap && y >= topLeft.y + minCropGap) {
        leftMid.x = x;
        topLeft.x = x;
        bottomLeft.x = x;

        bottomMid.y = y;
        bottomRight.y = y;
        bottomLeft.y = y;
      }
      else {
        return;
      }
    }
    else if (corner == topRight) {
      if(cropMode != 0) {
        y = topRight.y + ((topRight.x - x) / aspectRatio);
        if (y < topBound) {
          y = topBound;
          x = topLeft.x + ((bottomRight.y - topBound) * aspectRatio);
        }
      }
      if (x >= topLeft.x + minCropGap && y <= bottomRight.y - minCropGap) {
        rightMid.x = x;
        bottomRight.x = x;
        topRight.x = x;

        topMid.y = y;
        topLeft.y = y;
        topRight.y = y;
      }
      else {
        return;
      }
    }
    else if (corner == bottomRight) {
      if(cropMode != 0) {
        y = bottomRight.y + ((x - bottomRight.x) / aspectRatio);
        if (y > bottomBound) {
          y = bottomBound;
          x = bottomLeft.x + ((bottomBound - topRight.y) * aspectRatio);
        }
      }

      if (x >= bottomLeft.x + minCropGap && y >= topRight.y + minCropGap) {
        rightMid.x = x;
        topRight.x = x;
        bottomRight.x = x;

        bottomMid.y = y;
        bottomLeft.y = y;
        bottomRight.y = y;
      }
      else {
        return;
      }
    }
    updateHandles();
  }

  /**
   * Same distance test as findCornerAt, for the four edge midpoints; touches check these only in
   * free mode.
   */
  PointF findEdgeHandleAt(float x, float y) {
    PointF handle = null;
    if (((x - leftMid.x) * (x - leftMid.x)) + ((y - leftMid.y) * (y - leftMid.y)) < 2 * touchRadius * touchRadius) {
      handle = leftMid;
    }
    else if (((x - topMid.x) * (x - topMid.x)) + ((y - topMid.y) * (y - topMid.y)) < 2 * touchRadius * touchRadius) {
      handle = topMid;
    }
    else if (((x - rightMid.x) * (x - rightMid.x)) + ((y - rightMid.y) * (y - rightMid.y)) < 2 * touchRadius * touchRadius) {
      handle = rightMid;
    }
    else if (((x - bottomMid.x) * (x - bottomMid.x)) + ((y - bottomMid.y) * (y - bottomMid.y)) < 2 * touchRadius * touchRadius) {
      handle = bottomMid;
    }
    return handle;
  }

  /**
   * Strict comparisons, so a touch exactly on an edge does not start a move.
   */
  boolean isInsideCrop(float x, float y) {
    boolean isInside = true;
    if (x <= topLeft.x || x >= bottomRight.x || y <= topLeft.y || y >= bottomRight.y) {
      isInside = false;
    }
    return isInside;
  }

  /**
   * Shortens dx and dy so the rectangle stays inside the image bounds, then shifts all four
   * corners equally, keeping the crop's size.
   */
  void translateCrop(float dx, float dy) {
    if (topLeft.x + dx < leftBound) {
      dx = leftBound - topLeft.x;
    }
    if (topLeft.y + dy < leftBound) {
      dy = leftBound - topLeft.y;
    }
    if (bottomRight.x + dx > rightBound) {
      dx = rightBound - bottomRight.x;
    }
    if (bottomRight.y + dy > bottomBound) {
      dy = bottomBound - bottomRight.y;
    }
    topLeft.x += dx;
    topLeft.y += dy;
    bottomLeft.x += dx;
    bottomLeft.y += dy;
    topRight.x += dx;
    topRight.y += dy;
    bottomRight.x += dx;
    bottomRight.y += dy;
    updateHandles();
  }

  /**
   * Each getter maps an edge to the source: subtract the image offset, divide by imageScale,
   * multiply by sampleSize, floor at 0. For example, topLeft.x 288 with offset 36, scale 0.504 and
   * sampleSize 2 gives 500, then 1000.
   */
  public int getBottomPos() {
    int pos = Math.round((bottomRight.y - (this.topBound)) / imageScale);
    pos *= sampleSize;
    return pos < 0 ? 0 : pos;
  }

  public int getLeftPos() {
    int pos = Math.round((topLeft.x - (this.leftBound)) / imageScale);
    pos *= sampleSize;
    return pos < 0 ? 0 : pos;
  }

  public int getRightPos() {
    int pos = Math.round((bottomRight.x - (this.leftBound)) / imageScale);
    pos *= sampleSize;
    return pos < 0 ? 0 : pos;
  }

  public int getTopPos() {
    int pos = Math.round((topLeft.y - (topBound)) / imageScale);
    pos *= sampleSize;
    return pos < 0 ? 0 : pos;
  }

  @Override
  public void onDraw(Canvas c) {
    if (bitmap != null && !bitmap.isRecycled()){
      c.drawBitmap(bitmap, imageMatrix, bitmapPaint);
    }
    // Without a bitmap there are no crop points, so nothing more is drawn.
    if (topLeft == null) {
      return;
    }
    // The layer covers only the image; it is filled with one color, and the crop area is then cut
    // out with DST_OUT, so restoring it tints only the image outside the crop.
    int savedCount = c.saveLayer(leftBound, topBound, rightBound, bottomBound, null,
        Canvas.ALL_SAVE_FLAG);
    c.drawColor(0x95000000);
    c.drawRect(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y, clearPaint);
    c.restoreToCount(savedCount);

    float ly = topLeft.y;
    float lx = topLeft.x;
    float dy = (bottomLeft.y - topLeft.y) / 3;
    float dx = (topRight.x - topLeft.x) / 3;
    // Four lines each way at 0, 1/3, 2/3 and the full size; the first and last form the border and
    // use the thicker paint.
    for (int i = 0; i < 4; i++, ly += dy, lx += dx) {
      if (i == 0 || i == 3) {
        c.drawLine(lx, topLeft.y, lx, bottomLeft.y, borderPaint);
        c.drawLine(topLeft.x, ly, topRight.x, ly, borderPaint);
      }
      else {
        c.drawLine(lx, topLeft.y, lx, bottomLeft.y, linePaint);
        c.drawLine(topLeft.x, ly, topRight.x, ly, linePaint);
      }
    }

    c.drawCircle(topLeft.x, topLeft.y, touchRadius, handlePaint);
    c.drawCircle(bottomLeft.x, bottomLeft.y, touchRadius, handlePaint);
    c.drawCircle(topRight.x, topRight.y, touchRadius, handlePaint);
    c.drawCircle(bottomRight.x, bottomRight.y, touchRadius, handlePaint);

    // Edge handles are drawn only in free mode, the one mode where onTouchEvent looks for them.
    if(cropMode == 0) {
      c.drawRoundRect(leftHandle, handleCornerRadius, handleCornerRadius, handlePaint);
      c.drawRoundRect(topHandle, handleCornerRadius, handleCornerRadius, handlePaint);
      c.drawRoundRect(rightHandle, handleCornerRadius, handleCornerRadius, handlePaint);
      c.drawRoundRect(bottomHandle, handleCornerRadius, handleCornerRadius, handlePaint);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // The scaled image plus cropMinSize, which is two margins, so the image and the corner circles
    // of radius margin fit.
    int imageWidth = Math.round(this.bitmapWidth * this.imageScale) + cropMinSize;
    int imageHeight = Math.round(this.bitmapHeight * this.imageScale) + cropMinSize;
    this.setMeasuredDimension(imageWidth, imageHeight);
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // Without a bitmap there are no crop points to touch.
    if (topLeft == null) {
      return true;
    }
    // Every event is consumed, so the whole gesture reaches this view, and postInvalidate redraws
    // after each one.
    float x = ev.getX();
    float y = ev.getY();
    isResizing = false;
    switch (ev.getAction()) {
      case MotionEvent.ACTION_DOWN: {
        // Corners win over edge handles. If neither is hit, lastTouch is recorded, and a move
        // starts only when the touch is inside the crop.
        activePoint = findCornerAt(x, y);
        if (activePoint == null) {
          if(cropMode == 0) {
            activePoint = findEdgeHandleAt(x, y);
          }
          if (activePoint == null) {
            isMovingCrop = isInsideCrop(x, y);
            lastTouchX = x;
            lastTouchY = y;
          }
        }
        break;
      }
      case MotionEvent.ACTION_UP: {
        if (activePoint != null) {
          isMovingCrop = false;
          break;
        }
        isMovingCrop = false;
        // falls through to the move handling
      }
      case MotionEvent.ACTION_MOVE: {
        if (activePoint == null && isMovingCrop) {
          float dx = (x - lastTouchX);
          float dy = (y - lastTouchY);
          // Each step applies the delta since the last event, so lastTouch advances after every
          // one.
          translateCrop(dx, dy);
          lastTouchX = x;
          lastTouchY = y;
        }
        else {
          isResizing = true;
          dragPoint(activePoint, x, y);
        }
        break;
      }
    }

    postInvalidate();

    return true;
  }

  /**
   * Out-of-range values keep the current mode but still reapply it. Modes 1 to 10 map to fixed
   * width-to-height ratios and reshape the crop at once through applyAspectRatio. Mode 0 sets
   * ratio 1 but leaves the crop as it is, and drags then change it freely.
   */
  public void setMode(int mode){
    if(mode >= 0 && mode < 11){
      this.cropMode = mode;
    }
    if(this.cropMode == 0) {
      aspectRatio = 1;
    }
    if(this.cropMode == 1) {
      aspectRatio = 1;
    }else if(this.cropMode == 2) {
      aspectRatio = 2;
    }else if(this.cropMode == 3) {
      aspectRatio = 1/2f;
    }else if(this.cropMode == 4) {
      aspectRatio = 3 / 2f;
    }else if(this.cropMode == 5) {
      aspectRatio = 2 / 3f;
    }else if(this.cropMode == 6) {
      aspectRatio = 4 / 3f;
    }else if(this.cropMode == 7) {
      aspectRatio = 3f / 4f;
    }else if(this.cropMode == 8) {
      aspectRatio = 4 / 5f;
    }else if(this.cropMode == 9) {
      aspectRatio = 5 / 7f;
    }else if(this.cropMode == 10) {
      aspectRatio = 16 / 9f;
    }


    if(this.cropMode != 0 && topLeft != null){
      applyAspectRatio();
    }
    postInvalidate();
  }
}
