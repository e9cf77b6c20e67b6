/*
 * Resets a big banner row to its content state on each bind: the body container is shown, the
 * error text hidden and the image cleared. A recycled row therefore shows no earlier error or
 * picture until the new image loads; the banner is held only for toString.
 */
package ru.pelraro.fragments.adapter.builders;

import android.content.Context;
import android.view.View;

import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.fragments.adapter.ViewRegistry;
import ru.pelraro.mailbox.content.AdvertisingBanner;

/**
 * Sets up a big banner row for content: the body shown, the error text hidden and the previous
 * picture dropped.
 */
public class BigBannerViewBuilder implements ViewRegistry.HolderBinder<BannersAdapter.BaseBigBannerViewHolder> {

    private final AdvertisingBanner banner;

    private BigBannerViewBuilder(AdvertisingBanner banner) {
        this.banner = banner;
    }

    public static BigBannerViewBuilder create(AdvertisingBanner banner, Context context) {
        return new BigBannerViewBuilder(banner);
    }

    @Override
    public void bind(BannersAdapter.BaseBigBannerViewHolder holder) {
        holder.getBodyContainer().setVisibility(View.VISIBLE);
        holder.getErrorText().setVisibility(View.GONE);
        // Null drops the old drawable at once; the new picture comes from a content part that runs
        // later.
        holder.getImageView().setImageDrawable(null);
    }

    @Override
    public String toString() {
        return "BigBannerViewBuilder{" + banner + "}";
    }
}
