package ru.pelraro.fragments.adapter;

import com.facebook.ads.NativeAd;

/**
 * Puts a loaded Audience Network ad into a banner row: title, body and call to action.
 */
public class FacebookBannerContentBinder implements ViewRegistry.HolderBinder<BannersAdapter.BannerViewHolder> {

    private final NativeAd ad;

    private FacebookBannerContentBinder(NativeAd ad) {
        this.ad = ad;
    }

    public static FacebookBannerContentBinder create(NativeAd ad) {
        return new FacebookBannerContentBinder(ad);
    }

    @Override
    public void bind(BannersAdapter.BannerViewHolder holder) {
        holder.subjectView.setText(ad.f());
        holder.snippetView.setText(ad.h());
        holder.installButton.setText(ad.i());
    }
}
