// Part of the Google Mobile Ads stand-ins (play-services-ads): the answer every stand-in ad load
// gets. It is posted to the main thread, where the real SDK reports too.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public final class NoFill {

    private NoFill() {
    }

    /**
     * Tells the listener, if there is one, that no ad was returned.
     */
    public static void report(final AdListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }
}
