/*
 * Manages a sticker gallery fragment inside an activity and turns the stickers picked in it into
 * StickerView children of a given ViewGroup. attachStickerFragment finds the fragment by the tag
 * "myStickerFragmentTag" or adds a new one, and restoreStickerFragment finds an existing one and
 * hides it; both give it the same cached selection listener. When stickers are chosen, the
 * listener decodes each bitmap, adds a view with a touch listener and hides the gallery. The
 * fragment reference, the listener and two lazily decoded icons are instance state shared by these
 * paths.
 */
package com.bramerel.collage.musically.grid.stickerlibrary;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.bramerel.collage.musically.grid.canvas.CanvasEvent;
import com.bramerel.collage.musically.grid.canvas.CanvasItem;
import com.bramerel.collage.musically.grid.canvas.CanvasTouchListener;
import com.bramerel.editor.square.collage.maker.R;

public class StickerManager {
    private static final String TAG = StickerManager.class.getSimpleName();
    /**
     * Set by attach or restore, or looked up again by tag in the listener; null until then, which
     * handleBackPress treats as nothing to close.
     */
    StickerGalleryFragment stickerFragment;
    StickerGalleryFragment.StickerSelectionListener stickerFragmentListener;
    /**
     * Remove and scale icons are decoded on the first selection and shared by every StickerView
     * created after that.
     */
    Bitmap removeIcon;
    Bitmap scaleIcon;

    /**
     * On versions before KitKat, bringToFront alone does not relayout the parent, so the new child
     * order is applied by an explicit requestLayout.
     */
    public static CanvasTouchListener createTouchListener(final ViewGroup viewGroup) {
        return new CanvasTouchListener() {
            @Override
            public void onEventSelected(CanvasEvent canvasEvent) {
            }

            @Override
            public void onItemSelected(CanvasItem canvasItem) {
                canvasItem.bringToFront();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    viewGroup.requestLayout();
                }
            }
        };
    }

    /**
     * Only direct children that are StickerView are counted, so children [ImageView, StickerView,
     * StickerView] give 2, and an empty group gives 0.
     */
    int countStickers(ViewGroup viewGroup) {
        int count = 0;
        int childCount = viewGroup.getChildCount();
        if (childCount > 0) {
            int index = 0;
            while (index < childCount) {
                View child = viewGroup.getChildAt(index);
                if (child instanceof StickerView) {
                    count++;
                }
                index++;
            }
        }
        return count;
    }

    /**
     * Returns null if either argument is null. The listener is built once per manager, so later
     * calls get the instance that captured the first activity and view group.
     */
    StickerGalleryFragment.StickerSelectionListener createStickerFragmentListener(final FragmentActivity activity, final ViewGroup viewGroup) {
        if (activity == null || viewGroup == null) {
            return null;
        }
        if (this.stickerFragmentListener == null) {
           stickerFragmentListener =  new StickerGalleryFragment.StickerSelectionListener() {
                @Override
                public void onSelectionReset() {
                    // Hiding keeps the fragment attached, so attachStickerFragment can show it
                    // again instead of adding a new one.
                    activity.getSupportFragmentManager().beginTransaction().hide(stickerFragment).commit();
                }

                @Override
                public void onStickersSelected(Sticker[] stickerArr) {
                    int i;

                    if (removeIcon == null) {
                        removeIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.remove_text);
                    }
                    if (scaleIcon == null) {
                        scaleIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.scale_text);
                    }
                    for (i = 0; i < stickerArr.length; i++) {
                        // Resource stickers are decoded from resId, while file stickers need a
                        // non-null path and a successful decode; otherwise the sticker is skipped
                        // without notice.
                        if (!stickerArr[i].fromFile) {
                            StickerView stickerView = new StickerView(activity, BitmapFactory.decodeResource(activity.getResources(), stickerArr[i].resId), null, removeIcon, scaleIcon, stickerArr[i].resId, null);
                            stickerView.setTextAndStickerSelectedListener(StickerManager.createTouchListener(viewGroup));
                            viewGroup.addView(stickerView);
                        } else if (stickerArr[i].filePath != null) {
                            final Bitmap bitmap = BitmapFactory.decodeFile(stickerArr[i].filePath);
                            if (bitmap != null) {
                                final StickerView stickerView2 = new StickerView(activity, bitmap, null, removeIcon, scaleIcon, stickerArr[i].resId, stickerArr[i].filePath);
                                stickerView2.setTextAndStickerSelectedListener(StickerManager.createTouchListener(viewGroup));
                                viewGroup.addView(stickerView2);
                            }
                        }
                    }
                    FragmentManager fragmentManager = activity.getSupportFragmentManager();
                    // The field may not be set yet, so the fragment is looked up by its tag before
                    // hiding.
                    if (stickerFragment == null) {
                        stickerFragment = (StickerGalleryFragment) fragmentManager.findFragmentByTag("myStickerFragmentTag");
                    }
                    fragmentManager.beginTransaction().hide(stickerFragment).commit();
                }
            };
        }
        return stickerFragmentListener;
    }

    public void attachStickerFragment(FragmentActivity activity, ViewGroup viewGroup, int containerId) {
        if (activity != null && viewGroup != null) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            stickerFragment = (StickerGalleryFragment) fragmentManager.findFragmentByTag("myStickerFragmentTag");
            if (stickerFragment == null) {
                stickerFragment = new StickerGalleryFragment();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(containerId, stickerFragment, "myStickerFragmentTag");
                transaction.commit();
                // commit is asynchronous, so the listener is set while the fragment may still be
                // unattached.
                stickerFragment.setListener(createStickerFragmentListener(activity, viewGroup));
            } else {
                activity.getSupportFragmentManager().beginTransaction().show(stickerFragment).commit();
            }
            // Runs for both new and reshown fragments, passing how many stickers are already on
            // the canvas.
            stickerFragment.setSelectedCount(countStickers(viewGroup));
        }
    }

    public boolean handleBackPress() {
        // Returns true only while the gallery is visible, after resetting its selection, so the
        // caller can skip its default back handling.
        if (stickerFragment == null || !stickerFragment.isVisible()) {
            return false;
        }
        stickerFragment.resetSelection();
        return true;
    }

    public void restoreStickerFragment(FragmentActivity activity, ViewGroup viewGroup) {
        if (activity != null && viewGroup != null) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            stickerFragment = (StickerGalleryFragment) fragmentManager.findFragmentByTag("myStickerFragmentTag");
            if (stickerFragment != null) {
                // The existing fragment is kept hidden and given this manager's listener, so later
                // selections are added to viewGroup.
                fragmentManager.beginTransaction().hide(stickerFragment).commit();
                stickerFragment.setListener(createStickerFragmentListener(activity, viewGroup));
            }
        }
    }
}
