// Stand-in for Flurry's FlurryAdNativeAsset (com.flurry.android:ads). The stand-in native ad never
// has assets, so no instance is ever made.
package com.flurry.android.ads;

public abstract class FlurryAdNativeAsset {

    public abstract String getValue();
}
