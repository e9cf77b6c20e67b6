// Stand-in for Google Mobile Ads' NativeAppInstallAdView (play-services-ads): the container a native ad is
// shown in. No ad is ever loaded, so it stays empty.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public final class NativeAppInstallAdView extends FrameLayout {

    public NativeAppInstallAdView(Context context) {
        super(context);
    }

    public NativeAppInstallAdView(Context context, AttributeSet attrs) {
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

    public void setIconView(View view) {
    }
}
