package ru.pelraro.fragments.adapter;

import com.facebook.ads.NativeAd;

/**
 * Shows the icon of a loaded Audience Network ad in the avatar of a banner row.
 */
public class FacebookAvatarBinder implements ViewRegistry.HolderBinder<BannersAdapter.AvatarBannerViewHolder> {

    private final NativeAd ad;

    private FacebookAvatarBinder(NativeAd ad) {
        this.ad = ad;
    }

    public static FacebookAvatarBinder create(NativeAd ad) {
        return new FacebookAvatarBinder(ad);
    }

    @Override
    public void bind(BannersAdapter.AvatarBannerViewHolder holder) {
        NativeAd.Image icon = ad.d();
        ImageBinder.loadInto(holder.checkbox, icon == null ? null : icon.a());
    }
}
