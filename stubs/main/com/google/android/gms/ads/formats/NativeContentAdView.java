// Stand-in for Google Mobile Ads' NativeContentAdView (play-services-ads): the container a native ad is
// shown in. No ad is ever loaded, so it stays empty.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public final class NativeContentAdView extends FrameLayout {

    public NativeContentAdView(Context context) {
        super(context);
    }

    public NativeContentAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(NativeAd ad) {
    }

    public void setHeadlineView(View view) {
    }

    public void setBodyView(View view) {
    }

    public void setCallToActionView(View view) {
    }

    public void setLogoView(View view) {
    }
}
