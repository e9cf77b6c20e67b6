// Part of the Flurry ad stand-ins (com.flurry.android:ads): a fetch that finds no ad fails with a
// FETCH error, posted to the main thread as the real SDK reports.
package com.flurry.android.ads;

import android.os.Handler;
import android.os.Looper;

final class NoFill {

    /** The error code reported with the FETCH error. */
    static final int NO_FILL_CODE = 20;

    private NoFill() {
    }

    static void post(Runnable report) {
        new Handler(Looper.getMainLooper()).post(report);
    }
}
