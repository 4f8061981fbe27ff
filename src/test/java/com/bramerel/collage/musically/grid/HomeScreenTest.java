/*
 * Checks each home screen button under Robolectric: a test starts the home activity through
 * AppHost, taps or clicks a button, and asserts the resulting activity, fragment, menu visibility,
 * toast or started intent. The store test installs resolving activities one at a time to walk its
 * fallbacks. The permission test denies storage access through the shadow application, and the
 * back test advances the main looper's clock past the exit window.
 */
package com.bramerel.collage.musically.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.bramerel.collage.musically.grid.collage.CollageFactory;
import com.bramerel.collage.musically.grid.collage.CustomPhotoGalleryActivity;
import com.bramerel.collage.musically.grid.picartcollage.MainCollageActivity;
import com.bramerel.editor.square.collage.maker.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    final AppHost host = new AppHost();

    @Test
    public void startShowsTitleInTitleFont() {
        MainCollageActivity home = host.startHome();
        TextView title = (TextView) home.findViewById(R.id.txt_fragment_main_title);
        assertEquals("Square Collage Maker", title.getText().toString());
        assertEquals(Typeface.BOLD_ITALIC, title.getTypeface().getStyle());
    }

    @Test
    public void gridsAndShapesOpenTheCollageMaker() {
        // Both buttons go through the same check, each on a fresh home activity; the previous one
        // is finished and the looper settled first, so its fragments cannot carry over into the
        // next pass.
        for (String button : new String[]{"btn_grids", "btn_shapes"}) {
            MainCollageActivity home = host.startHome();
            host.tap(button, 0);
            assertTrue(host.current() instanceof CustomPhotoGalleryActivity);
            host.back();
            // The button name is the failure message, so a failure names the pass that broke.
            assertNull(button, CollageFactory.findCollageFragment(home));
            home.finish();
            host.settle();
        }
    }

    @Test
    public void templatesShowsTheSelectionMenuAndBackClosesIt() {
        MainCollageActivity home = host.startHome();
        // The container is fetched before the tap, so the same view is checked when the menu opens
        // and after back.
        View menu = home.findViewById(R.id.select_image_container);
        host.tap("btn_templates", 0);
        assertEquals(View.VISIBLE, menu.getVisibility());
        host.back();
        assertEquals(View.GONE, menu.getVisibility());
    }

    @Test
    public void myCollagesOpensTheCollectionAndBackClosesIt() {
        MainCollageActivity home = host.startHome();
        host.tap("btn_mycollages", 0);
        assertNotNull(CollageFactory.findCollectionFragment(home));
        host.back();
        assertNull(CollageFactory.findCollectionFragment(home));
        // No toast appears, so this back press closed the collection instead of showing the
        // press-again-to-exit toast that the back test expects.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void storeOpensTheMarketElseTheWebPageElseAToast() {
        MainCollageActivity home = host.startHome();
        View store = home.findViewById(R.id.btn_store);
        store.performClick();
        // With no app for either link, the click ends in a toast.
        assertEquals("Can't open browser to go to store", ShadowToast.getTextOfLatestToast());

        // Once a browser handles the https page, that intent is the one started.
        host.installApp(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
                + home.getPackageName())), "browser");
        store.performClick();
        assertEquals("https", shadowOf(home).getNextStartedActivity().getData().getScheme());

        // With a market handler installed as well, the market link is preferred over the web page.
        host.installApp(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + home.getPackageName())),
                "market");
        store.performClick();
        assertEquals("market", shadowOf(home).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void withoutPermissionTheFlowsAskAndAfterARefusalExplain() {
        // Storage write access is denied; with activity checks off, starting an activity that
        // nothing resolves does not throw, so the started intents can be inspected.
        shadowOf(host.app).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        shadowOf(host.app).checkActivities(false);
        MainCollageActivity home = host.startHome();
        home.findViewById(R.id.btn_shapes).performClick();
        // Shapes asks for the permission, which shows up as an activity started for a result with
        // code 114, and no collage fragment opens.
        assertEquals(114, shadowOf(home).getNextStartedActivityForResult().requestCode);
        host.settle();
        assertNull(CollageFactory.findCollageFragment(home));

        // After the refusal: a new screen, as the pending request there was answered.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                "android.permission.WRITE_EXTERNAL_STORAGE", true);
        home = host.startHome();
        home.findViewById(R.id.btn_mycollages).performClick();
        // With the rationale flag set, the click shows an explanation dialog first and starts no
        // request.
        assertNull(shadowOf(home).getNextStartedActivityForResult());
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rationale.isShowing());
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the positive button posted; only then is the request
        // made, and the collection still stays closed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(114, shadowOf(home).getNextStartedActivityForResult().requestCode);
        assertNull(CollageFactory.findCollectionFragment(home));
    }

    @Test
    public void backTwiceWithinTwoSecondsExitsButNotLater() {
        MainCollageActivity home = host.startHome();
        home.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        // After 2.1 seconds, which is past the two-second window, the next press only shows the
        // toast again, and the one after it, inside the window, finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        home.onBackPressed();
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
