// Stand-in for Flurry's FlurryAdTargeting (com.flurry.android:ads).
package com.flurry.android.ads;

public final class FlurryAdTargeting {

    public void setEnableTestAds(boolean enableTestAds) {
    }
}
