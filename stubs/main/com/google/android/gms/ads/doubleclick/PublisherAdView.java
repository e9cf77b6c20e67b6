// Stand-in for Google Mobile Ads' PublisherAdView (play-services-ads): a banner view that loads
// no ad, stays empty and reports "no fill" to its listener.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NoFill;

public final class PublisherAdView extends FrameLayout {

    private AdListener listener;

    public PublisherAdView(Context context) {
        super(context);
    }

    public PublisherAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSizes(AdSize... sizes) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void setManualImpressionsEnabled(boolean enabled) {
    }

    public void loadAd(PublisherAdRequest request) {
        NoFill.report(listener);
    }

    public boolean isLoading() {
        return false;
    }

    /**
     * No ad is shown, so there is no impression to record.
     */
    public void recordManualImpression() {
    }
}
