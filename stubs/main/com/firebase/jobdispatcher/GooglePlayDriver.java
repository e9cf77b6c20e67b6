// Stand-in for firebase-jobdispatcher's GooglePlayDriver (com.firebase:firebase-jobdispatcher, not
// on Maven Central): the driver that hands jobs to Play services' scheduler. There are no Play
// services here, so the driver is never available.
package com.firebase.jobdispatcher;

import android.content.Context;

public final class GooglePlayDriver {

    public GooglePlayDriver(Context context) {
    }

    public boolean isAvailable() {
        return false;
    }
}
