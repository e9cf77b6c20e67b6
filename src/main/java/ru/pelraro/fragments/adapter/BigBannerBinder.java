/*
 * Copies the provider's values into a big banner row on every bind, so a rebind shows whatever the
 * provider returns at that moment.
 */
package ru.pelraro.fragments.adapter;

import android.view.View;

import ru.pelraro.mailbox.content.AdsProvider;

/**
 * Fills a big banner row from the ad server's own banner: title, description, rating and icon.
 */
public class BigBannerBinder implements ViewRegistry.HolderBinder<BannersAdapter.RbBigBannerViewHolder> {

    private final AdsProvider provider;

    public BigBannerBinder(AdsProvider provider) {
        this.provider = provider;
    }

    @Override
    public void bind(BannersAdapter.RbBigBannerViewHolder holder) {
        holder.subjectView.setText(provider.getTitle());
        holder.snippetView.setText(provider.getDescription());
        // A rating of 0 or below hides the bar. The rating is still set on the next line, so a
        // hidden bar holds the value too, for example 0.
        holder.ratingBar.setVisibility(provider.getRating() > 0 ? View.VISIBLE : View.GONE);
        holder.ratingBar.setRating(provider.getRating());
        ImageBinder.loadInto(holder.iconView, provider.getIconUrl());
    }
}
