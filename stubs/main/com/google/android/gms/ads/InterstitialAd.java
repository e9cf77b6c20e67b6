// Stand-in for Google Mobile Ads' InterstitialAd (play-services-ads): it loads no ad and reports
// "no fill" to its listener.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    private String adUnitId;
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        NoFill.report(listener);
    }

    public boolean isLoading() {
        return false;
    }

    public boolean isLoaded() {
        return false;
    }

    /**
     * Nothing is ever loaded, so nothing is shown.
     */
    public void show() {
    }

    @Override
    public String toString() {
        return "InterstitialAd{" + adUnitId + "}";
    }
}
