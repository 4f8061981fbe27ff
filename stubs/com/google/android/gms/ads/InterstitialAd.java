// Stand-in for the Google Mobile Ads SDK's interstitial: loadAd marks it loaded at once, show()
// uses the loaded ad up as the real one does, and nothing is drawn or fetched.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Needs no unit id, unlike SDK.
     */
    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
    }
}
