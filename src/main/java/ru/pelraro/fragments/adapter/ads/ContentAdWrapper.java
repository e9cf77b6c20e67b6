/*
 * Adapts a Google content ad to the common wrapper: the getters turn its headline, body, call to
 * action, logo and images into strings and URIs. prepare shows the content ad view and hides the
 * app install one, and bindTo then puts the texts into the row and hands the row's views to that
 * ad view before attaching the ad.
 */
package ru.pelraro.fragments.adapter.ads;

import android.net.Uri;

import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.util.List;

import ru.pelraro.fragments.adapter.BannersAdapter;

/**
 * A Google content ad in a banner row; its logo stands for the icon.
 */
public class ContentAdWrapper extends NativeAdWrapper {

    private final NativeContentAd ad;

    public ContentAdWrapper(NativeContentAd ad) {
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
        // A content ad has a logo rather than an app icon, so the logo fills the icon slot; a
        // missing logo gives null.
        return uri(ad.getLogo());
    }

    @Override
    public List<Uri> getImages() {
        return uris(ad.getImages());
    }

    @Override
    public NativeAdWrapper prepare(BannersAdapter.BannerViewHolder holder) {
        show(holder.googleContentView, holder.googleAppInstallView);
        return this;
    }

    @Override
    public void bindTo(BannersAdapter.BannerViewHolder holder) {
        setTexts(holder);
        NativeContentAdView adView = holder.googleContentView;
        // A row with no content ad view still gets its texts; only the asset registration and
        // setNativeAd are skipped.
        if (adView != null) {
            adView.setHeadlineView(holder.subjectView);
            adView.setBodyView(holder.snippetView);
            adView.setCallToActionView(holder.installButton);
            adView.setNativeAd(ad);
        }
    }
}
