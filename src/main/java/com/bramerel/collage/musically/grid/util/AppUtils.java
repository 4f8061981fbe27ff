package com.bramerel.collage.musically.grid.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.ads.InterstitialAd;
import com.bramerel.editor.square.collage.maker.R;

import java.io.File;

public class AppUtils {
    /**
     * Shows the interstitial when one has loaded; the tag names the button that asked for it.
     */
    public static void showInterstitial(InterstitialAd interstitialAd, Activity activity, String tag) {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Sends the image and the text to the Twitter app named by R.string.twitter_package.
     */
    public static void shareOnTwitter(Activity activity, String text, String imagePath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        // With the package set, only that app gets the intent; when it is not installed,
        // startActivity throws ActivityNotFoundException here.
        intent.setPackage(activity.getString(R.string.twitter_package));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
        activity.startActivity(intent);
    }
}
