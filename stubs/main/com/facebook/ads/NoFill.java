// Part of the Audience Network stand-ins (com.facebook.android:audience-network-sdk): the answer
// every stand-in ad load gets, posted to the main thread as the real SDK reports.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

final class NoFill {

    private NoFill() {
    }

    /**
     * Tells the listener, if there is one, that no ad was returned for the ad.
     */
    static void report(final Ad ad, final AdListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(ad, AdError.NO_FILL);
            }
        });
    }
}
