// Stand-in for Google Mobile Ads' NativeContentAd (play-services-ads). The stand-in AdLoader loads
// no ad, so no instance is ever made.
package com.google.android.gms.ads.formats;

public abstract class NativeContentAd {

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }
}
