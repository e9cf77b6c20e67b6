// Stand-in for Flurry's FlurryAdNative (com.flurry.android:ads): fetching finds no ad, so the
// listener gets a FETCH error and the ad never has assets.
package com.flurry.android.ads;

import android.content.Context;

public final class FlurryAdNative {

    private final String adSpace;
    private FlurryAdNativeListener listener;

    public FlurryAdNative(Context context, String adSpace) {
        this.adSpace = adSpace;
    }

    public void setListener(FlurryAdNativeListener listener) {
        this.listener = listener;
    }

    public void setTargeting(FlurryAdTargeting targeting) {
    }

    /**
     * Never fetches anything. A listener set at call time gets a FETCH error posted to the main
     * thread.
     */
    public void fetchAd() {
        final FlurryAdNativeListener current = listener;
        if (current != null) {
            NoFill.post(new Runnable() {
                @Override
                public void run() {
                    current.onError(FlurryAdNative.this, FlurryAdErrorType.FETCH, NoFill.NO_FILL_CODE);
                }
            });
        }
    }

    public boolean isReady() {
        return false;
    }

    public FlurryAdNativeAsset getAsset(String name) {
        return null;
    }

    public void removeTrackingView() {
    }

    @Override
    public String toString() {
        return "FlurryAdNative{" + adSpace + "}";
    }
}
