// Stand-in for Google Mobile Ads' AdRequest (play-services-ads).
package com.google.android.gms.ads;

public final class AdRequest {

    /** The ad request was valid, but no ad was returned. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
