/*
 * Runs the home screen of a collage app: buttons show an interstitial ad and then open a collage
 * fragment, the saved-collage list or a selection menu for picking one photo. A photo comes from a
 * gallery chooser (request 102) or from the camera writing to a fixed file (request 54).
 * onActivityResult routes both into imageSource.imagePath and then into launchSquareArtActivity,
 * and the gallery path goes through the ImageSource callback. The static frameMode flag is set by
 * the button that opened the menu and picks which editor activity starts. On Android M and later,
 * storage actions run only once write permission is granted, and back presses go to the menu, then
 * the fragments, then a two-press exit.
 */
package com.bramerel.collage.musically.grid.picartcollage;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.bramerel.collage.musically.grid.collage.CollageFactory;
import com.bramerel.collage.musically.grid.collage.ImageUtils;
import com.bramerel.collage.musically.grid.crop.BitmapUtils;
import com.bramerel.collage.musically.grid.util.AppUtils;
import com.bramerel.collage.musically.grid.helper.ImageSource;
import com.bramerel.collage.musically.grid.helper.SelectionMenu;
import com.bramerel.collage.musically.grid.helper.FrameHelper;
import com.bramerel.collage.musically.grid.gallery.CollageFragment;
import com.bramerel.collage.musically.grid.gallery.CollectionFragment;
import com.bramerel.collage.musically.grid.shapeimage.art.SquareArtActivity;
import com.bramerel.editor.square.collage.maker.R;

import java.io.File;

public class MainCollageActivity extends AppCompatActivity {
    /**
     * Anchor for the selection menu. It stays null until onBackPressed looks it up, so earlier
     * handleSelection calls receive null and find the same container themselves.
     */
    View anchorView;
    SelectionMenu selectionMenu;
    /**
     * Static, so the value outlives this activity instance. True sends the picked photo to
     * FrameHelper's activity; false sends it to SquareArtActivity.
     */
    private static boolean frameMode;
    /**
     * True during the two-second window after a first back press; resetBackRunnable clears it.
     */
    boolean backPressed = false;
    /**
     * Holds the path of the picked photo. onActivityResult recreates it if it is null, so a result
     * that arrives after a restart still has a target.
     */
    public ImageSource imageSource;
    private InterstitialAd interstitialAd;
    private CollageFragment collageFragment;
    private AdView bannerAd;
    private Handler backHandler;
    private final Runnable resetBackRunnable = new ResetBackPressRunnable();

    /**
     * Reached through ImageSelectedHandler once imageSource has resolved a gallery result. The
     * size is read with the same maximum that launchSquareArtActivity passes as MAX_SIZE.
     */
    private void onImageSelected() {
        final File selectedImageFile = new File(this.imageSource.imagePath);
        final int maxImageSize = ImageUtils.calculateMaxSize(this, 1, 1500.0f);
        final Point size = BitmapUtils.getImageSize(selectedImageFile, maxImageSize);
        if (size != null && size.x == -1) {
            this.launchSquareArtActivity();
        }
        else {
            this.launchSquareArtActivity();
        }
    }

    /**
     * captureImageFromCamera and the camera branch of onActivityResult both call this, so the
     * camera writes to the same file the result is read from: pic.jpg at the external storage
     * root. Each capture replaces the previous one.
     */
    private Uri getCameraImageUri() {
        return Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "pic.jpg"));
    }

    /**
     * MODE_ITEM anchors the menu at the tapped view with that view's id, and MODE_CONTAINER shows
     * it over the whole container. Any other defaultTab shows nothing. A null container is
     * replaced by select_image_container, and the menu is created on first use.
     */
    void handleSelection(View container, final View view, final int photoItem,
                         final int defaultTab) {
        if (container == null) {
            container = this.findViewById(R.id.select_image_container);
        }
        if (this.selectionMenu == null) {
            this.initSelectionMenu();
        }
        if (this.selectionMenu != null) {
            if (defaultTab == SelectionMenu.MODE_ITEM) {
                this.selectionMenu.showAt(container, view, photoItem);
            }
            if (defaultTab ==SelectionMenu.MODE_CONTAINER) {
                this.selectionMenu.show(container);
            }
        }
    }

    public void showMyCollages(final boolean roundShape,
                               final boolean showTitle) {
        // The request code encodes the two flags: 112 for neither, 114 for roundShape only, 115
        // for showTitle only and 116 for both. The My Collages button's (true, false) gives 114.
        int source = 112;
        if (roundShape && !showTitle) {
            source = 114;
        }
        else if (!roundShape && showTitle) {
            source = 115;
        }
        else if (roundShape && showTitle) {
            source = 116;
        }
        // Before Android M, storage permission is granted at install, so the check is skipped.
        // Otherwise the collection opens only if permission is already held; if it is not, the
        // call only triggers the request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || this.checkStoragePermission(source)) {
            // Raises the gallery container above its sibling views so the fragment placed in it is
            // visible.
            findViewById(this.getGalleryContainerId()).bringToFront();
            CollageFactory.showCollectionFragment(this, this.getGalleryContainerId(),
                    this.interstitialAd, true);
        }
    }

    public void openCollageFragment(final boolean roundShape,
                                    final boolean showTitle, final boolean showBack) {
        // Uses the same request-code scheme as showMyCollages: the Shapes button's (true, false,
        // true) gives 114 and the Grids button's (false, false, false) gives 112.
        int source = 112;
        if (roundShape && !showTitle) {
            source = 114;
        }
        else if (!roundShape && showTitle) {
            source = 115;
        }
        else if (roundShape && showTitle) {
            source = 116;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || this.checkStoragePermission(source)) {
            this.findViewById(this.getGalleryContainerId()).bringToFront();
            this.collageFragment = CollageFactory.createCollageFragment(this,
                    this.getGalleryContainerId(), this.interstitialAd, true);
            this.collageFragment.setRoundShape(roundShape);
            this.collageFragment.setShowBackButton(showBack);
            this.collageFragment.setShowTitle(showTitle);
            // Without a title the fragment is put in MODE_DEFAULT; with a title, its mode is left
            // as the factory created it.
            if (!showTitle) {
                this.collageFragment.setMode(CollageFragment.MODE_DEFAULT);
            }
        }
    }

    /**
     * Returns true only when WRITE_EXTERNAL_STORAGE is already granted. Otherwise it shows the
     * rationale dialog or requests the permission directly, and in both cases returns false so the
     * caller does not start its action. requestCode is forwarded to the permission request.
     */
    public boolean checkStoragePermission(final int requestCode) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionRationale(requestCode);
                return false;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return false;
        }
        else {
            return true;
        }
    }

    public void showPermissionRationale(final int requestCode) {
        // The dialog is not cancelable, so the only way out is Ok, which issues the permission
        // request with the caller's request code.
        new AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.permission_education_title).setMessage(R.string.permission_education_message).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                ActivityCompat.requestPermissions(MainCollageActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }).show();
    }

    public void pickImageFromGallery(final int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || this.checkStoragePermission(requestCode)) {
            final Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            try {
                this.startActivityForResult(Intent.createChooser(intent, "Select Picture"), requestCode);
            }
            catch (ActivityNotFoundException e) {
                // Shown when no app can handle the chooser intent.
                Toast.makeText(this, this.getString(R.string.save_image_lib_no_gallery), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void captureImageFromCamera(final int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || this.checkStoragePermission(requestCode)) {
            try {
                final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // EXTRA_OUTPUT makes the camera app save the full image to the getCameraImageUri
                // file instead of returning it in the result intent.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, this.getCameraImageUri());
                this.startActivityForResult(intent, requestCode);
            }
            catch (Exception e) {
                // Any failure to start the camera ends in this toast, not only a missing camera
                // app.
                Toast.makeText(this.getApplicationContext(), this.getString(R.string.photo_activity_no_camera), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Starts the editor for imageSource.imagePath with request code 45, so imageSource must
     * already hold a path. In frame mode the class comes from FrameHelper, and SquareArtActivity
     * is used when FrameHelper returns null.
     */
    protected void launchSquareArtActivity() {
        final int maxImageSize = ImageUtils.calculateMaxSize(this, 1, 1500.0f);
        Intent intent;
        if (MainCollageActivity.frameMode) {
            final Class activityClass = FrameHelper.getFrameActivityClass();
            intent = new Intent(this.getApplicationContext(),
                    activityClass != null ? activityClass : SquareArtActivity.class);
        }
        else {
            intent = new Intent(this.getApplicationContext(), SquareArtActivity.class);
        }
        // The keys selectedImagePath, isSession and MAX_SIZE must match what the started activity
        // reads.
        intent.putExtra("selectedImagePath", this.imageSource.imagePath);
        intent.putExtra("isSession", false);
        intent.putExtra("MAX_SIZE", maxImageSize);
        ImageUtils.prepareImageCache(this);
        this.startActivityForResult(intent, 45);
    }

    void openStorePage() {
        // The market: scheme is tried first. An ActivityNotFoundException leaves success false, so
        // the https page is tried next.
        boolean success = false;
        try {
            final Uri marketUri = Uri.parse("market://details?id=" + this.getPackageName());
            startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
            success = true;
        }
        catch (ActivityNotFoundException ex) {
        }
        // Fall back to the web store page when no market app is installed
        if (!success) {
            try {
                final Uri marketUri = Uri.parse("https://play.google.com/store/apps/details?id=" + this.getPackageName());
                startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
            }
            catch (Exception e2) {
                Toast.makeText(this, "Can't open browser to go to store", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void initImageSource() {
        this.imageSource = new ImageSource(this);
        this.imageSource.setImageSelectedCallback(new ImageSelectedHandler());
    }

    void initSelectionMenu() {
        this.selectionMenu = new SelectionMenu(this);
    }

    /**
     * Gallery uses request code 102 and camera uses 54, the codes onActivityResult branches on.
     * The menu is updated for the tapped item before the picker starts, and other view ids are
     * ignored.
     */
    public void myClickHandler(final View view) {
        final int viewId = view.getId();
        if (viewId == R.id.select_dialog_button_gallery) {
            this.handleSelection(this.anchorView, view, viewId, SelectionMenu.MODE_ITEM);
            this.pickImageFromGallery(102);
        }
        else if (viewId == R.id.select_dialog_button_camera) {
            this.handleSelection(this.anchorView, view, viewId, SelectionMenu.MODE_ITEM);
            this.captureImageFromCamera(54);
        }
        else if (viewId == R.id.select_image_container) {
            this.handleSelection(this.anchorView, view, viewId, SelectionMenu.MODE_ITEM);
        }
    }

    /**
     * Always true here, so onBackPressed always uses the two-press exit. A subclass can override
     * it to exit on the first press.
     */
    public boolean shouldConfirmExit() {
        return true;
    }

    /**
     * Protected, so a subclass can place the gallery fragments in another container.
     */
    protected int getGalleryContainerId() {
        return R.id.montagens_gallery_fragment_container;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (this.imageSource == null) {
            this.initImageSource();
        }
        // The gallery result goes to imageSource, which calls back into onImageSelected.
        if (requestCode == 102) {
            if (resultCode == RESULT_OK) {
                this.imageSource.handleResult(data);
            }
        }
        else if (requestCode == 54 && resultCode == RESULT_OK) {
            // The camera returns no path, so the path is rebuilt from the fixed output file. The
            // editor starts only if BitmapUtils.getImageSize returns a non-null size for that
            // file.
            final Uri cameraImageUri = this.getCameraImageUri();
            this.imageSource.imagePath = cameraImageUri.getPath();
            if (this.imageSource.imagePath != null) {
                final File selectedImageFile = new File(this.imageSource.imagePath);
                final int maxImageSize = ImageUtils.calculateMaxSize(this, 1, 1500.0f);
                if (BitmapUtils.getImageSize(selectedImageFile, maxImageSize) != null) {
                    this.launchSquareArtActivity();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order: close the selection menu if dismiss reports it was
        // showing, then an open collage fragment that can handle back, then the collection
        // fragment, and only then the exit logic.
        if (this.anchorView == null) {
            this.anchorView = this.findViewById(R.id.select_image_container);
        }
        if (this.selectionMenu == null) {
            this.initSelectionMenu();
        }
        if (!this.selectionMenu.dismiss(this.anchorView)) {
            CollageFragment cf = CollageFactory.findCollageFragment(this);
            if (cf != null && cf.canHandleBack()) {
                cf.onBackPressed();
            } else {
                CollectionFragment cl = CollageFactory.findCollectionFragment(this);
                if (cl != null && cl.canHandleBack()) {
                    cl.onBackPressed();
                } else if (!this.shouldConfirmExit()) {
                    finish();
                } else if (this.backPressed) {
                    finish();
                } else {
                    // Require a second back press within two seconds to exit
                    this.backPressed = true;
                    Toast.makeText(this, R.string.save_image_lib_press_back, Toast.LENGTH_SHORT).show();
                    this.backHandler = new Handler();
                    // Example: a first press at t=0 sets backPressed and posts the reset for
                    // t=2000 ms. A second press before then finishes the activity; a press after
                    // it starts the cycle again.
                    this.backHandler.postDelayed(this.resetBackRunnable, 2000L);
                }
            }
        }
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.fragment_main);

        // The interstitial loads at startup so the buttons can show it later. Each AppUtils.showInterstitial call
        // passes a tag naming the button that triggered it.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstital_ad_id));
        // Loaded at startup so it may be ready when a button calls AppUtils.showInterstitial.
        interstitialAd.loadAd(new AdRequest.Builder().build());

        bannerAd = (AdView) findViewById(R.id.adv_home);
        bannerAd.loadAd(new AdRequest.Builder().build());

        ImageUtils.applyTitleFont(this, (TextView)findViewById(R.id.txt_fragment_main_title));

        CardView btnGrids = (CardView)findViewById(R.id.btn_grids);
        btnGrids.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AppUtils.showInterstitial(interstitialAd, MainCollageActivity.this,
                        "MainCollageActivity_LayoutButton");
                MainCollageActivity.this.openCollageFragment(false, false, false);
            }
        });

        CardView btnTemplate = (CardView)findViewById(R.id.btn_templates);
        btnTemplate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AppUtils.showInterstitial(interstitialAd, MainCollageActivity.this,
                        "MainCollageActivity_SquareButton");
                // frameMode is written before the menu opens, so the next photo picked goes to
                // SquareArtActivity. The Frames button below sets it to true for the same flow.
                MainCollageActivity.frameMode = false;
                final int viewId = v.getId();
                MainCollageActivity.this.handleSelection(MainCollageActivity.this.anchorView, v, viewId, SelectionMenu.MODE_CONTAINER);
            }
        });

        CardView btnShapes = (CardView)findViewById(R.id.btn_shapes);
        btnShapes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AppUtils.showInterstitial(interstitialAd, MainCollageActivity.this,
                        "MainCollageActivity_ShapeButton");
                MainCollageActivity.this.openCollageFragment(true, false, true);
            }
        });

        this.findViewById(R.id.btn_store).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                MainCollageActivity.this.openStorePage();
            }
        });

        this.findViewById(R.id.btn_mycollages).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                MainCollageActivity.this.showMyCollages(true, false);
            }
        });

        this.findViewById(R.id.btn_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AppUtils.showInterstitial(interstitialAd, MainCollageActivity.this,
                        "MainCollageActivity_LayoutCircleButton");
                MainCollageActivity.this.openCollageFragment(false, false, false);
            }
        });

        final View frames = FrameHelper.getFrameButton(this);
        // The Frames button is wired only when FrameHelper returns a view; without one, frame mode
        // cannot be entered from this screen.
        if (frames != null) {
            frames.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    AppUtils.showInterstitial(interstitialAd, MainCollageActivity.this,
                            "MainCollageActivity_FrameButton");
                    MainCollageActivity.frameMode = true;
                    final int viewId = v.getId();
                    MainCollageActivity.this.handleSelection(MainCollageActivity.this.anchorView, v, viewId, SelectionMenu.MODE_CONTAINER);
                }
            });
        }
        // Sets up the gallery result path's callback target from the start.
        this.initImageSource();
        // Fragments restored after a recreation get again what the factory handed them.
        if (CollageFactory.findCollectionFragment(this) != null) {
            CollageFactory.showCollectionFragment(this, this.getGalleryContainerId(), this.interstitialAd, true);
        }
        if ((this.collageFragment = CollageFactory.findCollageFragment(this)) != null) {
            this.collageFragment.interstitialAd = this.interstitialAd;
            this.collageFragment.adsEnabled = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroys the banner along with the activity so the ad view is released.
        if (bannerAd != null)
        {
            bannerAd.removeAllViews();
            bannerAd.destroy();
        }
    }

    /**
     * onBackPressed posts this with a 2000 ms delay; clearing the flag ends the exit window.
     */
    class ResetBackPressRunnable implements Runnable {
        @Override
        public void run() {
            MainCollageActivity.this.backPressed = false;
        }
    }

    /**
     * Bridges ImageSource's callback to the activity's private onImageSelected.
     */
    class ImageSelectedHandler implements ImageSource.ImageSelectedCallback {
        @Override
        public void onImageSelected() {
            MainCollageActivity.this.onImageSelected();
        }
    }
}
