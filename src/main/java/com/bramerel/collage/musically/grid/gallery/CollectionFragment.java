/*
 * Lists the device media-store images whose path contains the app's folder name as a two-column
 * grid, with delete, share and fullscreen actions, and an ad banner unless the ad-free check
 * passes. Each onResume queries the media store again, groups the rows by bucket in loadAlbums,
 * builds a new CollectionAdapter over the first bucket and tries to restore the earlier scroll
 * position. Adapter clicks go to AdapterItemClickHandler. Back presses go through dismissOrBack,
 * which closes the fullscreen viewer first when it is shown. onCreateView must run before
 * onResume, since it creates the RecyclerView, layout manager and dialog builder used there.
 */
package com.bramerel.collage.musically.grid.gallery;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.bramerel.collage.musically.grid.adfree.AdFreeUtils;
import com.bramerel.collage.musically.grid.collage.CollageFactory;
import com.bramerel.editor.square.collage.maker.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CollectionFragment extends Fragment {
    private static final String TAG = CollectionFragment.class.getSimpleName();
    // callback
    FragmentCallback callback;

    // components
    CollectionAdapter adapter;
    View backButton;

    // data
    List<Album> albums;
    /**
     * Set in onAttach, and used by loadAlbums for the content resolver and for building
     * GalleryItems.
     */
    Activity activity;

    private AdView adView;

    // layout manager
    private GridLayoutManager layoutManager;

    // scroll down position
    Parcelable savedLayoutState;

    View.OnClickListener backClickListener = new BackButtonListener();

    private RecyclerView recyclerView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = getActivity();
    }

    public void setCallback(FragmentCallback callback) {
        this.callback = callback;
    }

    /**
     * Always returns true, because dismissOrBack always does.
     */
    public boolean onBackPressed() {
        return dismissOrBack();
    }

    /** True while the fragment is on screen, so back is its to take. */
    public boolean canHandleBack() {
        return isVisible();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_collection, container, false);

        // One builder is reused for every delete. The negative button only dismisses, while
        // onDeleteClick replaces the positive button on each click.
        dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setMessage(R.string.collage_lib_delete_message);
        dialogBuilder.setNegativeButton(R.string.collage_lib_header_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        backButton = view.findViewById(R.id.gallery_header_back_button);
        backButton.setOnClickListener(backClickListener);

        recyclerView = (RecyclerView) view.findViewById(R.id.rcv_collection);

        layoutManager = new GridLayoutManager(getActivity(), 2);
        // The 2 given to the decoration matches the grid's two columns, and the 10 dp spacing is
        // converted to pixels by dpToPx.
        recyclerView.addItemDecoration(new SpacingItemDecoration(2, dpToPx(10), true));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(layoutManager);

        adView = (AdView) view.findViewById(R.id.adv_collection_fragment);
        // When ad-free, the banner is hidden and no ad request is made.
        if (AdFreeUtils.isAdFree(getActivity())) {
            adView.setVisibility(View.GONE);
        } else {
            // load ads
            adView.loadAd(new AdRequest.Builder().build());
        }

        return view;
    }

    // lifecycle callback: releases the ad view
    @Override
    public void onDestroy() {
        // adView stays null if onCreateView never ran.
        if (adView != null) {
            adView.removeAllViews();
            adView.destroy();
        }
        super.onDestroy();
    }

    // lifecycle callback: reloads the albums and restores the scroll position
    @Override
    public void onResume() {
        super.onResume();

        // The position is read before setupAdapter replaces the adapter. A value above 0 means the
        // grid was scrolled past its first item.
        final int state = layoutManager.findFirstVisibleItemPosition();
        if (layoutManager != null) {
            try {
                // If capturing the state throws, savedLayoutState keeps its previous value.
                savedLayoutState = layoutManager.onSaveInstanceState();
            } catch (Exception e) {
            }
        }

        loadAlbums();
        setupAdapter();
        if (albums != null && state > 0) {
            if (recyclerView != null) {
                // Posted rather than run now, so the restore happens after this method returns and
                // the new adapter is in place.
                recyclerView.post(new RestoreScrollRunnable());
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void setupAdapter() {
        if (albums.size() <= 0) {
            adapter = new CollectionAdapter(getActivity(), new ArrayList<GalleryItem>());
        } else {
            // Rows arrive sorted date_modified DESC, so index 0 is the bucket holding the most
            // recently modified matching image. When no rows matched, it is the empty summary
            // entry.
            adapter = new CollectionAdapter(getActivity(), albums.get(0).items);
        }
        adapter.setListener(new AdapterItemClickHandler());
        recyclerView.setAdapter(adapter);
    }

    /**
     * Queries external images whose _data contains the R.string.directory text, newest first, and
     * groups the rows into one Album per bucket_id in order of first appearance. For example, rows
     * in buckets 7, 3, 7 give albums [7 with two images, 3 with one]. A summary Album is then
     * appended whose items hold one GalleryItem per bucket (name, image count, cover id, first
     * orientation), and each bucket gets its own image items from buildAlbumImages.
     */
    private boolean loadAlbums() {
        albums = new ArrayList<>();
        List<Integer> bucketsId = new ArrayList<>();
        // The % wildcards on both sides let the folder text match anywhere in the file path.
        Cursor albumCursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "bucket_display_name", "bucket_id", "_id", "orientation", "_data"}, "_data like ? ", new String[]{"%" + getString(R.string.directory) + "%"}, "date_modified DESC");

        if ((albumCursor != null) && (albumCursor.moveToFirst())) {
            int columnBucketName = albumCursor.getColumnIndex("bucket_display_name");
            int columnBucketId = albumCursor.getColumnIndex("bucket_id");
            int columnId = albumCursor.getColumnIndex("_id");
            int columnOrientation = albumCursor.getColumnIndex("orientation");
            int columnPath = albumCursor.getColumnIndex("_data");

            do {
                Album album = new Album();
                album.bucketId = albumCursor.getInt(columnBucketId);

                // bucketsId and albums grow together, so a bucket's index in bucketsId is also its
                // index in albums.
                if (bucketsId.contains(album.bucketId)) {
                    album = albums.get(bucketsId.indexOf(album.bucketId));
                    album.imageIds.add(albumCursor.getLong(columnId));
                    album.orientations.add(albumCursor.getInt(columnOrientation));
                    album.paths.add(albumCursor.getString(columnPath));
                } else {
                    String bucketName = albumCursor.getString(columnBucketName);
                    bucketsId.add(album.bucketId);
                    album.name = bucketName;
                    // The first row seen for a bucket becomes its cover; under the sort, that is
                    // its newest image.
                    album.coverId = albumCursor.getLong(columnId);
                    album.imageIds.add(album.coverId);
                    album.orientations.add(albumCursor.getInt(columnOrientation));
                    album.paths.add(albumCursor.getString(columnPath));
                    albums.add(album);
                }
            }
            while (albumCursor.moveToNext());

            List<GalleryItem> itemAlbums = new ArrayList<>();
            for (int idx = 0; idx < albums.size(); idx++) {
                itemAlbums.add(new GalleryItem(activity, albums.get(idx).name, albums.get(idx).imageIds.size(), true, albums.get(idx).coverId, albums.get(idx).orientations.get(0)));
            }
            // Appended last so that indices 0 to size-2 remain the bucket albums; the loop below
            // stops before the summary entry.
            albums.add(new Album());
            albums.get(albums.size() - 1).items = itemAlbums;
            for (int a = 0; a < albums.size() - 1; a++) {
                albums.get(a).items = buildAlbumImages(a);
            }
        } else {
            // Reached when the cursor is null or empty. albums is still empty here, so the result
            // is a single summary Album with no items.
            List<GalleryItem> itemAlbums = new ArrayList<>();
            for (int idx = 0; idx < albums.size(); idx++) {
                itemAlbums.add(new GalleryItem(activity, albums.get(idx).name, albums.get(idx).imageIds.size(), true, albums.get(idx).coverId, albums.get(idx).orientations.get(0)));
            }
            albums.add(new Album());
            albums.get(albums.size() - 1).items = itemAlbums;
            for (int a = 0; a < albums.size() - 1; a++) {
                albums.get(a).items = buildAlbumImages(a);
            }
        }
        // Closed after either branch; a null cursor needs no close.
        if (albumCursor != null) {
            albumCursor.close();
        }
        return true;
    }

    private void openFullscreen(int position) {
        // The fullscreen pager gets the same first-bucket list the grid shows and opens at the
        // tapped position.
        CollageFactory.showFullscreen(getActivity(), R.id.fml_collection_fullscreen, (ArrayList) albums.get(0).items, position);
    }

    private int dpToPx(int dp) {
        Resources r = getResources();
        // Example: 10 dp at a display density of 2.0 gives 20 px, rounded to the nearest pixel.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    /**
     * Reads imageIds, orientations and paths at the same index, so the three lists must be the
     * same length. These image items carry an empty name and a count of 0.
     */
    private List<GalleryItem> buildAlbumImages(int position) {
        List<GalleryItem> result = new ArrayList<>();

        Album album = albums.get(position);
        List<Long> imageIds = album.imageIds;
        List<Integer> orientations = album.orientations;
        List<String> paths = album.paths;

        for (int index = 0; index < imageIds.size(); index++) {
            result.add(new GalleryItem(activity, "", 0, false, imageIds.get(index), orientations.get(index), paths.get(index)));
        }

        return result;
    }

    /**
     * Closes the fullscreen fragment when it exists and is visible. Otherwise it dismisses
     * through the callback. Always returns true.
     */
    boolean dismissOrBack() {
        FullscreenFragment fullscreenFragment = CollageFactory.findFullscreenFragment(getActivity());

        if (fullscreenFragment != null && fullscreenFragment.isVisible()) {
            fullscreenFragment.close();
        } else if (callback != null) {
            callback.onDismiss();
        }

        return true;
    }

    /**
     * Deletes the media-store row whose _data equals the file's canonical path. If that removes
     * nothing and the absolute path differs, for example when a symlink resolves elsewhere, it
     * retries with the absolute path. If getCanonicalPath throws, the two paths are equal, so no
     * retry happens.
     */
    private void deleteFromMediaStore(ContentResolver contentResolver, File file) {
        String path;
        try {
            path = file.getCanonicalPath();
        } catch (IOException e) {
            path = file.getAbsolutePath();
        }

        Uri uri = MediaStore.Files.getContentUri("external");
        int result = contentResolver.delete(uri, "_data=?", new String[]{path});
        if (result == 0) {
            final String absolutePath = file.getAbsolutePath();
            if (!absolutePath.equals(path)) {
                contentResolver.delete(uri, "_data=?", new String[]{absolutePath});
            }
        }
    }

    private AlertDialog deleteDialog;

    private AlertDialog.Builder dialogBuilder;

    class AdapterItemClickHandler implements CollectionAdapter.ItemActionListener {
        @Override
        public void onItemClick(View selectedImageView, int position) {
            openFullscreen(position);
        }

        @Override
        public void onDeleteClick(View btnSelectedImageView, final int position, final String path) {
            // Setting the positive button again on each click makes its handler capture this
            // position and path. The adapter item is removed only if the file still exists when
            // the user confirms.
            dialogBuilder.setPositiveButton(R.string.collage_lib_context_button_delete,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            File file = new File(path);
                            if (file.exists()) {
                                deleteFromMediaStore(getActivity().getContentResolver(), file);
                                adapter.removeItem(position);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });

            deleteDialog = dialogBuilder.create();
            deleteDialog.show();
        }

        @Override
        public void onShareClick(View btnSelectedImageView, int position, String imagePath) {
            try {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setType("image/jpeg");
                // Nothing starts when imagePath is null. Any failure, such as no app handling
                // ACTION_SEND, shows the no_share_intent toast.
                if (imagePath != null) {
                    i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
                    startActivity(i);
                }
            } catch (Exception e) {
                Toast.makeText(getActivity(), getString(R.string.no_share_intent), Toast.LENGTH_LONG).show();
            }
        }
    }

    class RestoreScrollRunnable implements Runnable {
        @Override
        public void run() {
            // Nothing is restored when the state capture in onResume() failed or never ran.
            if (savedLayoutState != null) {
                layoutManager.onRestoreInstanceState(savedLayoutState);
            }
        }
    }

    class BackButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            // The listener is attached only to the header back button, but it still checks the id
            // before acting.
            if (id == R.id.gallery_header_back_button) {
                dismissOrBack();
            }
        }
    }

    public interface FragmentCallback {
        void onDismiss();
    }
}
