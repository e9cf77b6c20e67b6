// Stand-in for the Audience Network SDK's InterstitialAd (com.facebook.android:audience-network-sdk),
// called partly by the SDK's obfuscated member names. It loads no ad and reports "no fill".
package com.facebook.ads;

import android.content.Context;

public final class InterstitialAd implements Ad {

    private final String placementId;
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAdFromBid(String bid) {
        NoFill.report(this, listener);
    }

    /** The SDK's obfuscated {@code loadAd()}. */
    public void b() {
        NoFill.report(this, listener);
    }

    /** The SDK's obfuscated {@code show()}: there is never a loaded ad to show. */
    public boolean d() {
        return false;
    }

    @Override
    public void a() {
        listener = null;
    }

    @Override
    public String toString() {
        return "InterstitialAd{" + placementId + "}";
    }
}
