/*
 * Keeps three fragment screens under fixed tags so each can be found again in the activity's
 * support fragment manager. The collection screen is added once and afterwards only shown. The
 * collage screen is added fresh each time, with its ad settings set on the instance. The
 * fullscreen pager replaces whatever sits in its container, and screens leave through remove,
 * which the dismiss callback and the collage's close both call.
 */
package com.bramerel.collage.musically.grid.collage;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.ads.InterstitialAd;
import com.bramerel.collage.musically.grid.gallery.CollageFragment;
import com.bramerel.collage.musically.grid.gallery.CollectionFragment;
import com.bramerel.collage.musically.grid.gallery.FullscreenFragment;
import com.bramerel.collage.musically.grid.gallery.GalleryItem;

import java.util.ArrayList;

/**
 * Adds, finds by tag and shows the collection, collage and fullscreen fragments in a container of
 * a FragmentActivity.
 */
public class CollageFactory {
    /**
     * Each tag stands for one fragment type, and the find methods cast whatever is stored under
     * it, so a tag must not be reused for another class.
     */
    static final String COLLECTION_TAG = "collectionFragment";
    static final String COLLAGE_TAG = "collageFragment";
    static final String FULLSCREEN_TAG = "fullscreenFragment";

    /**
     * Adds the collection fragment, or shows the one already added, and hands it the callback
     * that removes it.
     */
    public static void showCollectionFragment(final FragmentActivity activity, int containerId,
                                              InterstitialAd interstitialAd, boolean adsEnabled) {
        // The lookup sees a fragment only after its add transaction has run, since commit
        // schedules the transaction rather than running it.
        CollectionFragment added = findCollectionFragment(activity);
        final CollectionFragment fragment = added == null ? new CollectionFragment() : added;
        if (added == null) {
            activity.getSupportFragmentManager().beginTransaction().add(containerId, fragment, COLLECTION_TAG).commit();
        } else {
            activity.getSupportFragmentManager().beginTransaction().show(fragment).commit();
        }
        // The callback is set again on every call, so a fragment that was already added also gets
        // one that removes this same instance.
        fragment.setCallback(new CollectionFragment.FragmentCallback() {
            @Override
            public void onDismiss() {
                remove(activity, fragment);
            }
        });
    }

    /**
     * Adds a new collage fragment, which saves with the interstitial handed in when adsEnabled.
     */
    public static CollageFragment createCollageFragment(FragmentActivity activity, int containerId,
                                                        InterstitialAd interstitialAd, boolean adsEnabled) {
        CollageFragment fragment = new CollageFragment();
        // Set before the add commits, so the values are in place before onCreate;
        // onSaveInstanceState does not keep them.
        fragment.interstitialAd = interstitialAd;
        fragment.adsEnabled = adsEnabled;
        activity.getSupportFragmentManager().beginTransaction().add(containerId, fragment, COLLAGE_TAG).commit();
        return fragment;
    }

    /** Shows the items in a fullscreen pager at position, in place of any fullscreen open. */
    public static void showFullscreen(FragmentActivity activity, int containerId,
                                      ArrayList<GalleryItem> items, int position) {
        // replace removes every fragment added to containerId, not only an earlier fullscreen one.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(containerId, FullscreenFragment.newInstance(items, position), FULLSCREEN_TAG).commit();
    }

    public static CollectionFragment findCollectionFragment(FragmentActivity activity) {
        return (CollectionFragment) activity.getSupportFragmentManager().findFragmentByTag(COLLECTION_TAG);
    }

    public static CollageFragment findCollageFragment(FragmentActivity activity) {
        return (CollageFragment) activity.getSupportFragmentManager().findFragmentByTag(COLLAGE_TAG);
    }

    public static FullscreenFragment findFullscreenFragment(FragmentActivity activity) {
        return (FullscreenFragment) activity.getSupportFragmentManager().findFragmentByTag(FULLSCREEN_TAG);
    }

    public static void remove(FragmentActivity activity, Fragment fragment) {
        // After removal the tag finds nothing, so the next showCollectionFragment builds a new
        // fragment.
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
    }
}
