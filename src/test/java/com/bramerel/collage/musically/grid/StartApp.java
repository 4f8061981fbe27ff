package com.bramerel.collage.musically.grid;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Not a test: starts the app as its host would. Run with
 * mvn test -Dtest=StartApp -Dphoto=FILE[,FILE...] -Dtap=a,b#1,c
 * The photos are put on the device and in its media store; the first answers the gallery and
 * camera apps.

 * Each tap names a view id ("android:button1" for the platform's; name#n for the n-th shown view with it, name@k for item k of the
 * list or grid with it); "back" presses back.
 * Screens go to target/screens/NN-name.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        // An empty property splits to one empty string, which the isEmpty check skips.
        for (String photo : System.getProperty("photo", "").split(",")) {
            if (!photo.isEmpty()) {
                File onDevice = new File(Environment.getExternalStorageDirectory(), new File(photo).getName());
                // Files.copy throws if the target exists, so photo file names must differ.
                Files.copy(new File(photo).toPath(), onDevice.toPath());
                host.addToMediaStore(onDevice);
                // Only the first photo becomes host.photo.
                host.photo = host.photo == null ? onDevice : host.photo;
            }
        }
        host.startHome();
        show(host, 0, "start");
        String taps = System.getProperty("tap", "");
        int step = 1;
        for (String tap : taps.split(",")) {
            // Once the app has closed, the remaining taps are skipped and no screens are taken.
            if (tap.isEmpty() || host.current() == null) {
                continue;
            }
            if (tap.equals("back")) {
                host.back();
            } else if (tap.contains("@")) {
                // "grid@2" taps item 2 of the list or grid with id "grid". A non-number after @
                // throws NumberFormatException.
                host.tapItem(tap.split("@")[0], Integer.parseInt(tap.split("@")[1]));
            } else {
                String[] parts = tap.split("#");
                // A bare name means the first shown view, index 0.
                host.tap(parts[0], parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
            }
            // For example, "grid@2" at step 3 is saved as 03-grid_2.png.
            show(host, step++, tap.replace('#', '_').replace('@', '_'));
        }
    }

    private static void show(AppHost host, int step, String name) throws Exception {
        if (host.current() == null) {
            System.out.println(String.format("[%02d %s] the app has closed", step, name));
            return;
        }
        host.screenshot(new File(String.format("target/screens/%02d-%s.png", step, name)));
        System.out.println(String.format("[%02d %s] %s: %s", step, name,
                host.current().getClass().getSimpleName(), host.texts()));
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            // Reset so each toast is printed only at the step where it appeared.
            ShadowToast.reset();
        }
    }
}
