// Stand-in for Play services' GoogleApiAvailability (play-services-base). No Play services client
// library is present, so its version code is 0.
package com.google.android.gms.common;

public class GoogleApiAvailability {

    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 0;

    private GoogleApiAvailability() {
    }
}
