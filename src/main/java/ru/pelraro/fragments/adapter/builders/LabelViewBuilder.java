/*
 * Applies one stored visibility to the label view of a labelled banner row: setVisibility may
 * change it before binding, and each bind writes it, so a recycled row never keeps a previous
 * label state.
 */
package ru.pelraro.fragments.adapter.builders;

import android.view.View;

import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.fragments.adapter.ViewRegistry;
import ru.pelraro.mailbox.content.AdvertisingBanner;

/**
 * Sets whether the ad label of a labelled banner row is shown (it is by default).
 */
public class LabelViewBuilder implements ViewRegistry.HolderBinder<BannersAdapter.LabelBannerViewHolder> {

    private final AdvertisingBanner banner;
    /**
     * Holds a View visibility constant; with no unset value, bind always writes it, VISIBLE unless
     * setVisibility changed it.
     */
    private int visibility = View.VISIBLE;

    private LabelViewBuilder(AdvertisingBanner banner) {
        this.banner = banner;
    }

    public static LabelViewBuilder create(AdvertisingBanner banner) {
        return new LabelViewBuilder(banner);
    }

    public LabelViewBuilder setVisibility(int visibility) {
        this.visibility = visibility;
        return this;
    }

    @Override
    public void bind(BannersAdapter.LabelBannerViewHolder holder) {
        holder.labelView.setVisibility(visibility);
    }

    @Override
    public String toString() {
        return "LabelViewBuilder{" + banner + "}";
    }
}
