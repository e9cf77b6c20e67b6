/*
 * Clears the title of a big Audience Network banner row on each bind, so a recycled row shows no
 * old title before the ad's content is bound; the banner is kept only for toString.
 */
package ru.pelraro.fragments.adapter.builders;

import android.content.Context;

import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.fragments.adapter.ViewRegistry;
import ru.pelraro.mailbox.content.AdvertisingBanner;

/**
 * Sets up a big Audience Network banner row: its title is cleared until the ad's content is
 * bound.
 */
public class FacebookBigBannerViewBuilder implements ViewRegistry.HolderBinder<BannersAdapter.FacebookBigBannerViewHolder> {

    private final AdvertisingBanner banner;

    private FacebookBigBannerViewBuilder(AdvertisingBanner banner) {
        this.banner = banner;
    }

    public static FacebookBigBannerViewBuilder create(AdvertisingBanner banner, Context context) {
        return new FacebookBigBannerViewBuilder(banner);
    }

    @Override
    public void bind(BannersAdapter.FacebookBigBannerViewHolder holder) {
        // Null empties the text while the view stays in place, so the row keeps its layout.
        holder.titleView.setText(null);
    }

    @Override
    public String toString() {
        return "FacebookBigBannerViewBuilder{" + banner + "}";
    }
}
