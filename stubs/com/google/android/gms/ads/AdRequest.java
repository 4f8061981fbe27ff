// Stand-in for the Google Mobile Ads SDK's AdRequest, which is not served by Maven Central. It
// carries nothing and calls no network.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
