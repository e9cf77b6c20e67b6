// Stand-in for Google Mobile Ads' NativeAdOptions (play-services-ads).
package com.google.android.gms.ads.formats;

/**
 * The builder drops its flag, which the real options keep.
 */
public final class NativeAdOptions {

    private NativeAdOptions() {
    }

    public static final class Builder {

        public Builder setReturnUrlsForImageAssets(boolean returnUrls) {
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
