package ru.pelraro.fragments.adapter;

import ru.pelraro.fragments.adapter.ads.NativeAdWrapper;

/**
 * Puts a loaded Google native ad into a banner row, in the ad view of its format.
 */
public class GoogleBannerContentBinder implements ViewRegistry.HolderBinder<BannersAdapter.BannerViewHolder> {

    private final NativeAdWrapper ad;

    private GoogleBannerContentBinder(NativeAdWrapper ad) {
        this.ad = ad;
    }

    public static GoogleBannerContentBinder create(NativeAdWrapper ad) {
        return new GoogleBannerContentBinder(ad);
    }

    @Override
    public void bind(BannersAdapter.BannerViewHolder holder) {
        ad.prepare(holder).bindTo(holder);
    }
}
