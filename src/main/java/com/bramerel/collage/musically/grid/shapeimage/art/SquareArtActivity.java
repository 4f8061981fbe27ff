/*
 * Decodes the photo once, binds the five tool buttons, and keeps two bitmaps: original, the base
 * that filters start from, and image, the one displayed and edited. Crop and tilt run as fragments
 * added under TOOL_TAG. Their apply callbacks build a new bitmap from image and pass it to
 * setImage, which also makes it the new base. A filter always starts from a copy of original, so
 * choosing a second filter replaces the first. Save draws the sticker layer into a bitmap of the
 * image's size and hands the saved file's path to SaveActivity.
 */
package com.bramerel.collage.musically.grid.shapeimage.art;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bramerel.collage.musically.grid.collage.SaveActivity;
import com.bramerel.collage.musically.grid.collage.SaveUtils;
import com.bramerel.collage.musically.grid.crop.CropFragment;
import com.bramerel.collage.musically.grid.crop.ImageDecoder;
import com.bramerel.collage.musically.grid.lightfilter.LightFilterHelper;
import com.bramerel.collage.musically.grid.squareartlibrary.FilterAdapter;
import com.bramerel.collage.musically.grid.stickerlibrary.StickerManager;
import com.bramerel.collage.musically.grid.tilt.TiltArtFragment;
import com.bramerel.collage.musically.grid.tilt.TiltSettings;
import com.bramerel.collage.musically.grid.tilt.TiltView;
import com.bramerel.editor.square.collage.maker.R;

/**
 * The single-photo editor. It shows the image from "selectedImagePath", decoded within
 * "MAX_SIZE", and hosts the crop, tilt, sticker and filter tools over it; Save writes the image
 * with its stickers and opens the save screen.
 */
public class SquareArtActivity extends AppCompatActivity implements FilterAdapter.OnFilterClickListener,
        FilterAdapter.OnFilterSelectedListener {
    /**
     * Lets onCreate and onBackPressed find whichever crop or tilt fragment openTool added.
     */
    static final String TOOL_TAG = "squareArtTool";

    /** The image before any filter; a filter is applied to a copy of it. */
    Bitmap original;
    /** The image shown and saved. */
    Bitmap image;
    ImageView imageView;
    ViewGroup stickerLayer;
    RecyclerView filterList;
    LightFilterHelper filterHelper;
    /**
     * Replaced on each tilt apply, so the next tilt session starts from the last applied focus.
     */
    TiltSettings tiltSettings = new TiltSettings();
    final StickerManager stickerManager = new StickerManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_square_art);
        // Without the path extra, decoded stays null and the editor closes with a toast; the size
        // limit defaults to ImageDecoder.MAX_SIZE.
        String path = getIntent().getStringExtra("selectedImagePath");
        Bitmap decoded = path == null ? null
                : ImageDecoder.decodeUpright(path, getIntent().getIntExtra("MAX_SIZE", ImageDecoder.MAX_SIZE));
        if (decoded == null) {
            Toast.makeText(this, R.string.exception_load_bitmap, Toast.LENGTH_SHORT).show();
            finish();
            // Stops before binding views and listeners, since there is no image for them to show.
            return;
        }
        imageView = (ImageView) findViewById(R.id.square_image);
        stickerLayer = (ViewGroup) findViewById(R.id.square_layer);
        filterList = (RecyclerView) findViewById(R.id.square_filters_list);
        setImage(decoded);

        // One listener serves all five buttons and branches on the view id.
        View.OnClickListener tools = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.square_crop) {
                    openCrop(new CropFragment());
                } else if (id == R.id.square_tilt) {
                    openTilt(new TiltArtFragment());
                } else if (id == R.id.square_stickers) {
                    // The sticker tool is attached by StickerManager into the tool container
                    // rather than through openTool.
                    stickerManager.attachStickerFragment(SquareArtActivity.this, stickerLayer, R.id.square_tool_container);
                } else if (id == R.id.square_filters) {
                    toggleFilters();
                } else if (id == R.id.square_save) {
                    save();
                }
            }
        };
        for (int id : new int[]{R.id.square_crop, R.id.square_tilt, R.id.square_stickers, R.id.square_filters,
                R.id.square_save}) {
            findViewById(id).setOnClickListener(tools);
        }
        if (savedInstanceState != null) {
            // A recreated editor hands the restored tools again what opening them gave.
            stickerManager.restoreStickerFragment(this, stickerLayer);
            Fragment tool = getSupportFragmentManager().findFragmentByTag(TOOL_TAG);
            if (tool instanceof CropFragment) {
                openCrop((CropFragment) tool);
            } else if (tool instanceof TiltArtFragment) {
                openTilt((TiltArtFragment) tool);
            }
        }
    }

    /** Shows a new image, which also becomes the unfiltered one. */
    void setImage(Bitmap bitmap) {
        // Both fields point at the same bitmap. After a crop or tilt, any filter showing in image
        // is therefore baked into the new base, and the next filter is applied on top of it.
        original = bitmap;
        image = bitmap;
        imageView.setImageBitmap(bitmap);
    }

    /** Adds the tool unless it is already there, as after a recreation. */
    void openTool(Fragment tool) {
        if (tool.isAdded()) {
            return;
        }
        getSupportFragmentManager().beginTransaction().add(R.id.square_tool_container, tool, TOOL_TAG).commit();
    }

    void closeTool(Fragment tool) {
        getSupportFragmentManager().beginTransaction().remove(tool).commit();
    }

    void openCrop(final CropFragment crop) {
        crop.setBitmap(image);
        crop.setCropCallback(new CropFragment.CropCallback() {
            @Override
            public void onCancel() {
                closeTool(crop);
            }

            @Override
            public void onApply(int left, int top, int right, int bottom) {
                // Only right and bottom are clamped to the image, so a rectangle reaching past
                // those edges is cut there: on an 800x600 image, 100,50,820,640 gives a 700x550
                // crop.
                right = Math.min(right, image.getWidth());
                bottom = Math.min(bottom, image.getHeight());
                setImage(Bitmap.createBitmap(image, left, top, right - left, bottom - top));
                closeTool(crop);
            }
        });
        openTool(crop);
    }

    void openTilt(final TiltArtFragment tilt) {
        // The backdrop is made once per opening and used both for the preview and for the applied
        // result, so the two match.
        final Bitmap backdrop = blur(image);
        tilt.setBitmaps(image, backdrop);
        tilt.setTiltSettings(tiltSettings);
        tilt.setListener(new TiltArtFragment.TiltListener() {
            @Override
            public void onCancel() {
                closeTool(tilt);
            }

            @Override
            public void onApply(TiltSettings settings) {
                tiltSettings = settings;
                // Drawn at the image's full size with the same drawTilt the preview uses, then
                // made the new base.
                Bitmap result = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
                TiltView.drawTilt(new Canvas(result), image, backdrop, settings);
                setImage(result);
                closeTool(tilt);
            }
        });
        openTool(tilt);
    }

    /** A blurred copy: scaled down to a sixteenth and back up with filtering. */
    static Bitmap blur(Bitmap bitmap) {
        // Math.max(1, ...) keeps each side at least one pixel for images under 16 pixels, since
        // createScaledBitmap rejects a size of 0. A 1000x750 image goes to 62x46 and back to
        // 1000x750.
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / 16),
                Math.max(1, bitmap.getHeight() / 16), true);
        return Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), true);
    }

    void toggleFilters() {
        // The adapter is built on the first toggle only; later calls just flip the list's
        // visibility.
        if (filterHelper == null) {
            filterHelper = new LightFilterHelper(this);
            TypedArray thumbnails = getResources().obtainTypedArray(R.array.filter_thumbnails);
            int[] ids = new int[thumbnails.length()];
            for (int i = 0; i < ids.length; i++) {
                // Each entry of the array resource is read as a drawable id, with 0 for an entry
                // that is not a resource.
                ids[i] = thumbnails.getResourceId(i, 0);
            }
            // A TypedArray must be recycled once it has been read.
            thumbnails.recycle();
            FilterAdapter adapter = new FilterAdapter(ids, this, R.color.lib_footer_button_color,
                    R.color.lib_footer_button_color_pressed, 1000, false);
            adapter.setSelectListener(this);
            filterList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            filterList.setAdapter(adapter);
        }
        // GONE becomes VISIBLE and VISIBLE becomes GONE; INVISIBLE also becomes VISIBLE.
        filterList.setVisibility(filterList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /** Applies the selected filter to a copy of the unfiltered image. */
    @Override
    public void onFilterSelected(int position) {
        // Copying from original, never from image, is why filters replace each other instead of
        // stacking; the mutable ARGB_8888 copy leaves original untouched.
        Bitmap filtered = original.copy(Bitmap.Config.ARGB_8888, true);
        filterHelper.applyFilterAt(filtered, position);
        image = filtered;
        imageView.setImageBitmap(filtered);
    }

    /** The selection has already applied the filter. */
    @Override
    public void onFilterClicked(int position) {
    }

    /** Draws the image with its stickers at the image's size, saves it and opens the save screen. */
    void save() {
        // Deselecting first keeps sticker borders and icons out of the saved picture, since a
        // sticker draws them only while it is selected.
        for (int i = 0; i < stickerLayer.getChildCount(); i++) {
            stickerLayer.getChildAt(i).setSelected(false);
        }
        Bitmap result = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // Maps view pixels to image pixels: a 400x300 image view showing a 1200x900 image gives a
        // factor of 3. The translate applies before the scale, so a layer point at the image
        // view's top-left corner lands at the bitmap's origin.
        canvas.scale(image.getWidth() / (float) imageView.getWidth(), image.getHeight() / (float) imageView.getHeight());
        canvas.translate(-imageView.getLeft(), -imageView.getTop());
        stickerLayer.draw(canvas);
        String path = SaveUtils.saveImage(this, result);
        // A null path means the save failed; the editor stays open with its edits.
        if (path == null) {
            Toast.makeText(this, R.string.save_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        startActivity(new Intent(this, SaveActivity.class).putExtra("imagePath", path));
    }

    /** Back closes an open tool first (the sticker gallery resets its picks), then the editor. */
    @Override
    public void onBackPressed() {
        Fragment tool = getSupportFragmentManager().findFragmentByTag(TOOL_TAG);
        // Only one fragment is looked up, by TOOL_TAG. super.onBackPressed is not called in the
        // crop or tilt branches, so the activity stays while either tool is shown.
        if (tool instanceof CropFragment) {
            ((CropFragment) tool).cancelEdit();
        } else if (tool instanceof TiltArtFragment) {
            ((TiltArtFragment) tool).notifyCancel();
        } else if (!stickerManager.handleBackPress()) {
            super.onBackPressed();
        }
    }
}
