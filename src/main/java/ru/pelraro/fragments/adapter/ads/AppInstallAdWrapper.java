/*
 * Adapts a Google app install ad to the common wrapper: the getters turn its headline, body, call
 * to action, icon and images into strings and URIs. prepare shows the app install ad view and
 * hides the content one, and bindTo then puts the texts into the row and hands the row's views to
 * that ad view before attaching the ad.
 */
package ru.pelraro.fragments.adapter.ads;

import android.net.Uri;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;

import java.util.List;

import ru.pelraro.fragments.adapter.BannersAdapter;

/**
 * A Google app install ad in a banner row.
 */
public class AppInstallAdWrapper extends NativeAdWrapper {

    private final NativeAppInstallAd ad;

    public AppInstallAdWrapper(NativeAppInstallAd ad) {
        this.ad = ad;
    }

    @Override
    public String getTitle() {
        return text(ad.getHeadline());
    }

    @Override
    public String getSnippet() {
        return text(ad.getBody());
    }

    @Override
    public String getButtonTitle() {
        return text(ad.getCallToAction());
    }

    @Override
    public Uri getIcon() {
        return uri(ad.getIcon());
    }

    @Override
    public List<Uri> getImages() {
        return uris(ad.getImages());
    }

    @Override
    public NativeAdWrapper prepare(BannersAdapter.BannerViewHolder holder) {
        show(holder.googleAppInstallView, holder.googleContentView);
        return this;
    }

    @Override
    public void bindTo(BannersAdapter.BannerViewHolder holder) {
        setTexts(holder);
        NativeAppInstallAdView adView = holder.googleAppInstallView;
        // A row with no app install ad view still gets its texts; only the asset registration is
        // skipped.
        if (adView != null) {
            // The asset views are registered before setNativeAd, so the ad view already knows the
            // row's headline, body and button when the ad is attached.
            adView.setHeadlineView(holder.subjectView);
            adView.setBodyView(holder.snippetView);
            adView.setCallToActionView(holder.installButton);
            adView.setNativeAd(ad);
        }
    }
}
