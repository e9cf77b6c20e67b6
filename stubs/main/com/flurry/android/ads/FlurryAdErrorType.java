// Stand-in for Flurry's FlurryAdErrorType (com.flurry.android:ads).
package com.flurry.android.ads;

public enum FlurryAdErrorType {
    FETCH,
    RENDER,
    CLICK
}
