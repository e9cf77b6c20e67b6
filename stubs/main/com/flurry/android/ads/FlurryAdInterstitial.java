// Stand-in for Flurry's FlurryAdInterstitial (com.flurry.android:ads): fetching finds no ad, so the
// listener gets a FETCH error and there is never anything to display.
package com.flurry.android.ads;

import android.content.Context;

public final class FlurryAdInterstitial {

    private final String adSpace;
    private FlurryAdInterstitialListener listener;

    public FlurryAdInterstitial(Context context, String adSpace) {
        this.adSpace = adSpace;
    }

    public void setListener(FlurryAdInterstitialListener listener) {
        this.listener = listener;
    }

    public void setTargeting(FlurryAdTargeting targeting) {
    }

    /**
     * Never fetches anything. A listener set at call time gets a FETCH error posted to the main
     * thread, and without a listener nothing happens.
     */
    public void fetchAd() {
        final FlurryAdInterstitialListener current = listener;
        if (current != null) {
            NoFill.post(new Runnable() {
                @Override
                public void run() {
                    current.onError(FlurryAdInterstitial.this, FlurryAdErrorType.FETCH, NoFill.NO_FILL_CODE);
                }
            });
        }
    }

    public boolean isReady() {
        return false;
    }

    public void displayAd() {
    }

    public void destroy() {
        listener = null;
    }

    @Override
    public String toString() {
        return "FlurryAdInterstitial{" + adSpace + "}";
    }
}
