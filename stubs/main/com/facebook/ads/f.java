// Stand-in for the Audience Network SDK's obfuscated class {@code com.facebook.ads.f} (no real
// artifact has this name), whose {@code a(Context)} gives the bidder token for ad requests. The
// stand-in SDK has no token, so it gives an empty one.
package com.facebook.ads;

import android.content.Context;

public final class f {

    private f() {
    }

    public static String a(Context context) {
        return "";
    }
}
