/*
 * Runs the collage flow. On first creation it launches the photo picker and takes the picked
 * media-store ids and orientations from the result. It decodes up to four photos and renders them
 * into a 1080-pixel square bitmap shown in collageView. Tapping a layout icon changes layoutIndex
 * and redraws, and the save button writes the bitmap through SaveUtils and opens SaveActivity.
 * Across re-creation only the flags, ids, orientations and layout index are kept, so the bitmaps
 * are decoded again when the view is rebuilt.
 */
package com.bramerel.collage.musically.grid.gallery;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.InterstitialAd;
import com.bramerel.collage.musically.grid.adfree.AdFreeUtils;
import com.bramerel.collage.musically.grid.collage.CollageFactory;
import com.bramerel.collage.musically.grid.collage.CollageIconAdapter;
import com.bramerel.collage.musically.grid.collage.CustomPhotoGalleryActivity;
import com.bramerel.collage.musically.grid.collage.SaveActivity;
import com.bramerel.collage.musically.grid.collage.SaveUtils;
import com.bramerel.collage.musically.grid.crop.ImageDecoder;
import com.bramerel.collage.musically.grid.util.AppUtils;
import com.bramerel.editor.square.collage.maker.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * The collage maker: picks photos with CustomPhotoGalleryActivity, lays up to four of them out in
 * the cells of the layout chosen in CollageIconAdapter, and saves the collage.
 */
public class CollageFragment extends Fragment {
    public static final int MODE_DEFAULT = 0;
    static final int REQUEST_PHOTOS = 41;
    static final int MAX_PHOTOS = 4;
    /**
     * Side of the square output in pixels, and also the bound that loadPhoto samples photos down
     * to.
     */
    static final int COLLAGE_SIZE = 1080;
    /**
     * Pixels trimmed from each side of every cell, so neighbouring photos sit 24 apart and 12 from
     * the border.
     */
    static final int SPACING = 12;

    /** The layouts for one to four photos: each cell as left, top, right, bottom fractions. */
    static final float[][][][] LAYOUTS = {
            {{{0, 0, 1, 1}}},
            {{{0, 0, .5f, 1}, {.5f, 0, 1, 1}}, {{0, 0, 1, .5f}, {0, .5f, 1, 1}}},
            {{{0, 0, 1 / 3f, 1}, {1 / 3f, 0, 2 / 3f, 1}, {2 / 3f, 0, 1, 1}},
                    {{0, 0, 1, 1 / 3f}, {0, 1 / 3f, 1, 2 / 3f}, {0, 2 / 3f, 1, 1}}},
            {{{0, 0, .5f, .5f}, {.5f, 0, 1, .5f}, {0, .5f, .5f, 1}, {.5f, .5f, 1, 1}}}
    };
    /**
     * Indexed like LAYOUTS: the row is the photo count minus one, then the layout, so an icon's
     * position is the layoutIndex that drawCollage reads.
     */
    static final int[][] LAYOUT_ICONS = {
            {R.drawable.collage_1},
            {R.drawable.collage_2_columns, R.drawable.collage_2_rows},
            {R.drawable.collage_3_columns, R.drawable.collage_3_rows},
            {R.drawable.collage_4_grid}
    };

    /** Handed in by CollageFactory: Save shows it when adsEnabled and the user is not ad-free. */
    public InterstitialAd interstitialAd;
    public boolean adsEnabled;
    boolean roundShape;
    boolean showBackButton;
    boolean showTitle;
    int mode;
    /** The picked photos as the picker gave them: media-store ids and orientations in degrees. */
    long[] photoIds;
    int[] photoOrientations;
    Bitmap[] photos;
    int layoutIndex;
    Bitmap collage;
    ImageView collageView;
    RecyclerView iconList;

    public void setRoundShape(boolean roundShape) {
        this.roundShape = roundShape;
    }

    public void setShowBackButton(boolean showBackButton) {
        this.showBackButton = showBackButton;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null state means a first creation, so the picker opens; on re-creation the pick is
        // already done and its result comes from the saved state.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(getActivity(), CustomPhotoGalleryActivity.class), REQUEST_PHOTOS);
        } else {
            boolean[] flags = savedInstanceState.getBooleanArray("flags");
            // Flag order matches the array written in onSaveInstanceState: round, back button,
            // title.
            roundShape = flags[0];
            showBackButton = flags[1];
            showTitle = flags[2];
            // Null when the state was saved before any pick returned; onCreateView then skips
            // drawing.
            photoIds = savedInstanceState.getLongArray("photoId");
            photoOrientations = savedInstanceState.getIntArray("photoOri");
            layoutIndex = savedInstanceState.getInt("layoutIndex");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBooleanArray("flags", new boolean[]{roundShape, showBackButton, showTitle});
        outState.putLongArray("photoId", photoIds);
        outState.putIntArray("photoOri", photoOrientations);
        outState.putInt("layoutIndex", layoutIndex);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_collage, container, false);
        View back = view.findViewById(R.id.collage_back);
        back.setVisibility(showBackButton ? View.VISIBLE : View.GONE);
        ((View) back.getParent()).setVisibility(back.getVisibility());
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        // INVISIBLE rather than GONE, so the title still takes its space in the layout.
        view.findViewById(R.id.collage_title).setVisibility(showTitle ? View.VISIBLE : View.INVISIBLE);
        view.findViewById(R.id.collage_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        collageView = (ImageView) view.findViewById(R.id.collage_image);
        iconList = (RecyclerView) view.findViewById(R.id.collage_layouts);
        iconList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        // Set at this point only on re-creation; a first run draws from onActivityResult once the
        // picker returns.
        if (photoIds != null) {
            showPhotos();
        }
        return view;
    }

    /** A cancelled pick closes the collage; picked photos are laid out in the first layout. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PHOTOS) {
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            close();
            return;
        }
        photoIds = data.getLongArrayExtra("photoId");
        photoOrientations = data.getIntArrayExtra("photoOri");
        // A new pick may have a different count, whose row in LAYOUTS may hold fewer layouts, so
        // the index starts over.
        layoutIndex = 0;
        showPhotos();
    }

    /** Loads the picked photos, lists the layouts for their count and draws the chosen one. */
    void showPhotos() {
        // Ids past MAX_PHOTOS are ignored; photoOrientations is read at the same indexes, so it
        // must be at least as long.
        photos = new Bitmap[Math.min(MAX_PHOTOS, photoIds.length)];
        for (int i = 0; i < photos.length; i++) {
            photos[i] = loadPhoto(photoIds[i], photoOrientations[i]);
        }
        final int[] icons = LAYOUT_ICONS[photos.length - 1];
        CollageIconAdapter adapter = new CollageIconAdapter(icons, new CollageIconAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Only the index changes and the photos stay decoded, so a layout switch is just a
                // redraw.
                layoutIndex = position;
                drawCollage();
            }
        }, Color.TRANSPARENT, ContextCompat.getColor(getActivity(), R.color.lib_footer_button_color_pressed),
                false, true);
        // Marks the current layout, which after re-creation is the restored index rather than 0.
        adapter.setSelectedPosition(layoutIndex);
        iconList.setAdapter(adapter);
        drawCollage();
    }

    /** Loads a photo from the media store by its id, sampled for the collage and turned upright. */
    Bitmap loadPhoto(long id, int orientation) {
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        ContentResolver resolver = getActivity().getContentResolver();
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            options.inJustDecodeBounds = true;
            // The stream is opened twice because the bounds pass consumes it; that first pass
            // reads only the size.
            try (InputStream in = resolver.openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            // For a 4000x3000 photo: 4000/2 is 2000, not below 1080, so the sample doubles to 2;
            // 4000/4 is 1000, so it stops at 2 and decodes 2000x1500.
            options.inSampleSize = ImageDecoder.sampleSize(options, COLLAGE_SIZE);
            options.inJustDecodeBounds = false;
            Bitmap bitmap;
            try (InputStream in = resolver.openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap == null) {
                return null;
            }
            Matrix matrix = new Matrix();
            // Turns the decoded pixels by the orientation the picker reported, so drawCollage sees
            // an upright photo.
            matrix.postRotate(orientation);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (IOException e) {
            // A missing item or failed read yields null, and drawCollage leaves that cell white.
            return null;
        }
    }

    /** Draws each photo centre-cropped into its cell of the chosen layout, as a circle when round. */
    void drawCollage() {
        // A new bitmap is made on each redraw; the white fill shows in the gaps and in any cell
        // whose photo failed to load.
        collage = Bitmap.createBitmap(COLLAGE_SIZE, COLLAGE_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(collage);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // Each layout in a row has as many cells as the row's photo count, so cell i always has a
        // photos[i].
        float[][] cells = LAYOUTS[photos.length - 1][layoutIndex];
        for (int i = 0; i < cells.length; i++) {
            // For the first cell of two columns, 0,0,0.5,1 becomes 12,12,528,1068, a cell 516 by
            // 1056.
            RectF cell = new RectF(cells[i][0] * COLLAGE_SIZE + SPACING, cells[i][1] * COLLAGE_SIZE + SPACING,
                    cells[i][2] * COLLAGE_SIZE - SPACING, cells[i][3] * COLLAGE_SIZE - SPACING);
            Bitmap photo = photos[i];
            if (photo == null) {
                continue;
            }
            // save and restore bracket the clip so one cell's clip does not carry into the next
            // cell.
            canvas.save();
            if (roundShape) {
                Path circle = new Path();
                // The circle's diameter is the cell's shorter side, 516 in the example above, so
                // the circle stays inside the cell.
                circle.addCircle(cell.centerX(), cell.centerY(), Math.min(cell.width(), cell.height()) / 2,
                        Path.Direction.CW);
                canvas.clipPath(circle);
            } else {
                canvas.clipRect(cell);
            }
            // The larger ratio fills the cell on both axes and the clip cuts the overflow: a
            // 2000x1500 photo in a 516x1056 cell scales by about 0.704 to about 1408x1056, centred
            // on the cell.
            float scale = Math.max(cell.width() / photo.getWidth(), cell.height() / photo.getHeight());
            float w = photo.getWidth() * scale;
            float h = photo.getHeight() * scale;
            canvas.drawBitmap(photo, new Rect(0, 0, photo.getWidth(), photo.getHeight()),
                    new RectF(cell.centerX() - w / 2, cell.centerY() - h / 2, cell.centerX() + w / 2,
                            cell.centerY() + h / 2), paint);
            canvas.restore();
        }
        collageView.setImageBitmap(collage);
    }

    /** Saves the collage and opens the save screen, then the interstitial unless ad-free. */
    void save() {
        // Null until the photos have been drawn once, so a tap before the pick returns does
        // nothing.
        if (collage == null) {
            return;
        }
        String path = SaveUtils.saveImage(getActivity(), collage);
        if (path == null) {
            Toast.makeText(getActivity(), R.string.save_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        startActivity(new Intent(getActivity(), SaveActivity.class).putExtra("imagePath", path));
        if (adsEnabled && !AdFreeUtils.isAdFree(getActivity())) {
            AppUtils.showInterstitial(interstitialAd, getActivity(), "COLLAGE_SAVE");
        }
    }

    public boolean canHandleBack() {
        // True only while the fragment is added and not hidden, and its view is attached and
        // visible.
        return isVisible();
    }

    public void onBackPressed() {
        close();
    }

    void close() {
        // Removing the fragment ends the flow; a later collage needs a new fragment from
        // CollageFactory.
        CollageFactory.remove(getActivity(), this);
    }
}
