// Stand-in for the Facebook SDK's obfuscated class {@code com.facebook.e}, which is FacebookSdk in
// a shrunk build (no real artifact has this name). {@code f()} is getApplicationContext().
package com.facebook;

import android.app.ActivityThread;
import android.content.Context;

public final class e {

    private e() {
    }

    /**
     * The application context of this process.
     */
    public static Context f() {
        return ActivityThread.currentApplication();
    }
}
