package com.bramerel.collage.musically.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import com.bramerel.collage.musically.grid.collage.CollageFactory;
import com.bramerel.collage.musically.grid.collage.SaveActivity;
import com.bramerel.collage.musically.grid.picartcollage.MainCollageActivity;
import com.bramerel.editor.square.collage.maker.R;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SaveScreenTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own host, and no activities
     * or installed handlers carry over between tests.
     */
    final AppHost host = new AppHost();

    SaveActivity open(Intent intent) {
        return host.start(SaveActivity.class, intent);
    }

    SaveActivity openSaved() throws IOException {
        // At 40 x 20 pixels, a shown bitmap 40 wide can only be this decoded file, not the
        // screen's fallback icon.
        File image = AppHost.writePhoto(Environment.getExternalStorageDirectory(), "saved.jpg", 40, 20, Color.RED);
        return open(new Intent(host.app, SaveActivity.class).putExtra("imagePath", image.getAbsolutePath()));
    }

    static InterstitialAd interstitial(SaveActivity save) {
        // Returns the ad object the activity holds in its interstitialAd field, so the test can
        // check one object before and after a share.
        return ReflectionHelpers.getField(save, "interstitialAd");
    }

    @Test
    public void showsTheSavedImage() throws IOException {
        SaveActivity save = openSaved();
        ImageView shown = (ImageView) save.findViewById(R.id.imvSaveImage);
        // A width of 40 proves the file at imagePath reached the view.
        assertEquals(40, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void withNoExtrasShowsTheIconWithAnUnreadablePathNothingAndWithoutAPathCloses() {
        // With no extras at all, the screen stays open and still shows a drawable.
        SaveActivity save = open(new Intent(host.app, SaveActivity.class));
        assertNotNull(((ImageView) save.findViewById(R.id.imvSaveImage)).getDrawable());
        assertFalse(save.isFinishing());
        // A path to a file that does not exist leaves the view empty, but the screen stays open.
        SaveActivity unreadable = open(new Intent(host.app, SaveActivity.class).putExtra("imagePath",
                new File(Environment.getExternalStorageDirectory(), "missing.jpg").getAbsolutePath()));
        assertNull(((ImageView) unreadable.findViewById(R.id.imvSaveImage)).getDrawable());
        assertFalse(unreadable.isFinishing());
        // The screen closes only when extras are present but imagePath is absent.
        SaveActivity closed = open(new Intent(host.app, SaveActivity.class).putExtra("other", 1));
        assertTrue(closed.isFinishing());
    }

    @Test
    public void eachShareSaysWhenItsAppIsMissing() throws IOException {
        // No handler is installed, so every button must fall back to its toast; the first column
        // doubles as the assertion message and names the failing button.
        openSaved();
        String[][] cases = {{"share_image_whatsapp", "WhatsApp is not installed"},
                {"share_image_instagram", "Instagram is not installed"},
                {"share_image_facebook", "Facebook is not installed"},
                {"share_image_more", "No app found to share the image"},
                {"share_image_twitter", "Twitter is not installed"}};
        for (String[] c : cases) {
            // Index 0 taps the first shown view with that id name.
            host.tap(c[0], 0);
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void whatsappAndInstagramSendTheImageThenTheInterstitialShows() throws IOException {
        // Each installApp registers a handler for the exact intent the button should send, so the
        // button starts that app instead of showing a toast.
        host.installApp(new Intent(Intent.ACTION_SEND).setType("image/*").setPackage("com.whatsapp"), "com.whatsapp");
        host.installApp(new Intent(Intent.ACTION_SEND).setType("image/*").setPackage("com.instagram.android"),
                "com.instagram.android");
        SaveActivity save = openSaved();
        save.findViewById(R.id.share_image_whatsapp).performClick();
        Intent sent = shadowOf(save).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getPackage());
        // The text extra carries the app's credit line along with the image.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Created with Square Collage Maker"));
        // The ad was never requested here, so it is not loaded after the first share.
        assertFalse(interstitial(save).isLoaded());

        // The ad is loaded by hand before the second share. It still reports loaded right after
        // the click, and it reports unloaded only after the share activity returns RESULT_OK.
        interstitial(save).loadAd(null);
        save.findViewById(R.id.share_image_instagram).performClick();
        Intent instagram = shadowOf(save).getNextStartedActivity();
        assertTrue(interstitial(save).isLoaded());
        shadowOf(save).receiveResult(instagram, Activity.RESULT_OK, null);
        assertFalse(interstitial(save).isLoaded());
    }

    @Test
    public void noInterstitialWhenAdFree() throws IOException {
        // The flag is committed before the screen starts, so it is already set when the activity
        // is created.
        host.app.getSharedPreferences("adfree", 0).edit().putBoolean("ad_free", true).commit();
        host.installApp(new Intent(Intent.ACTION_SEND).setType("image/*").setPackage("com.whatsapp"), "com.whatsapp");
        SaveActivity save = openSaved();
        save.findViewById(R.id.share_image_whatsapp).performClick();
        // Without the flag, a share with no prior load leaves the ad unloaded; with the flag, the
        // test expects it to report loaded at this point.
        assertTrue(interstitial(save).isLoaded());
    }

    @Test
    public void twitterGetsTheImageAndTheMessage() throws IOException {
        // Two steps are needed: the package manager must know the package, and a handler must
        // accept the send intent.
        shadowOf(host.app.getPackageManager()).installPackage(packageInfo("com.twitter.android"));
        host.installApp(new Intent(Intent.ACTION_SEND).setType("image/*").setPackage("com.twitter.android"),
                "com.twitter.android");
        File image = AppHost.writePhoto(Environment.getExternalStorageDirectory(), "t.jpg", 10, 10, Color.RED);
        SaveActivity save = open(new Intent(host.app, SaveActivity.class).putExtra("imagePath", image.getAbsolutePath())
                .putExtra("twitter_message", "hello"));
        save.findViewById(R.id.share_image_twitter).performClick();
        Intent sent = shadowOf(save).getNextStartedActivity();
        // The text is the twitter_message extra word for word, and the stream Uri points at the
        // same path that was passed in.
        assertEquals("hello", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(image.getAbsolutePath(), sent.<android.net.Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath());
    }

    /**
     * A PackageInfo with only the package name set is enough for the shadow package manager to
     * register it.
     */
    static android.content.pm.PackageInfo packageInfo(String name) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = name;
        return info;
    }

    @Test
    public void theFullscreenOpensAndBackClosesItFirst() throws IOException {
        SaveActivity save = openSaved();
        // btn_freestyle opens a fullscreen fragment over the save screen.
        host.tap("btn_freestyle", 0);
        assertNotNull(CollageFactory.findFullscreenFragment(save));
        // Back presses are handled in order: the first removes the fragment and keeps the activity
        // running, and the second finishes it.
        host.back();
        assertNull(CollageFactory.findFullscreenFragment(save));
        assertFalse(save.isFinishing());
        host.back();
        assertTrue(save.isFinishing());
    }

    @Test
    public void backFinishesAndHomeReturnsToTheHomeScreen() throws IOException {
        // Starting from home puts a MainCollageActivity under the save screen, which the home menu
        // item is expected to bring back.
        MainCollageActivity home = host.startHome();
        File image = AppHost.writePhoto(Environment.getExternalStorageDirectory(), "h.jpg", 10, 10, Color.RED);
        home.startActivity(new Intent(home, SaveActivity.class).putExtra("imagePath", image.getAbsolutePath()));
        // settle lets the started activity come up, so host.current() is the save screen.
        host.settle();
        // The ad is taken before the tap because the save screen is no longer current afterwards.
        InterstitialAd interstitial = interstitial((SaveActivity) host.current());
        host.tap("menu_home", 0);
        assertTrue(host.current() instanceof MainCollageActivity);
        assertFalse(interstitial.isLoaded());

        // A separate save screen checks the back menu item, which finishes it.
        SaveActivity save = openSaved();
        host.tap("menu_back", 0);
        assertTrue(save.isFinishing());
    }
}
