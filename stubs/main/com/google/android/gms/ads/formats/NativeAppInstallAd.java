// Stand-in for Google Mobile Ads' NativeAppInstallAd (play-services-ads). The stand-in AdLoader
// loads no ad, so no instance is ever made.
package com.google.android.gms.ads.formats;

public abstract class NativeAppInstallAd {

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }
}
