package ru.pelraro.fragments.adapter;

import android.net.Uri;
import android.view.View;

import java.util.List;

import ru.pelraro.fragments.adapter.ads.NativeAdWrapper;
import ru.pelraro.mailbox.content.AdvertisingBanner;

/**
 * Puts a loaded Google native ad into a big banner row: its texts, its icon and its first image.
 * Google ads have no rating, so the rating views are hidden.
 */
public class GoogleBigBannerContentBinder implements ViewRegistry.HolderBinder<BannersAdapter.GoogleBigBannerViewHolder> {

    private final NativeAdWrapper ad;
    private AdvertisingBanner banner;

    private GoogleBigBannerContentBinder(NativeAdWrapper ad) {
        this.ad = ad;
    }

    public static GoogleBigBannerContentBinder create(NativeAdWrapper ad) {
        return new GoogleBigBannerContentBinder(ad);
    }

    public GoogleBigBannerContentBinder setBanner(AdvertisingBanner banner) {
        this.banner = banner;
        return this;
    }

    @Override
    public void bind(BannersAdapter.GoogleBigBannerViewHolder holder) {
        ad.prepare(holder).bindTo(holder);
        holder.ratingBar.setVisibility(View.GONE);
        holder.voteNumberView.setVisibility(View.GONE);
        Uri icon = ad.getIcon();
        ImageBinder.loadInto(holder.iconView, icon == null ? null : icon.toString());
        List<Uri> images = ad.getImages();
        ImageBinder.loadInto(holder.getImageView(), images == null || images.isEmpty() ? null : images.get(0).toString());
    }

    @Override
    public String toString() {
        return "GoogleBigBannerContentBinder{" + banner + "}";
    }
}
