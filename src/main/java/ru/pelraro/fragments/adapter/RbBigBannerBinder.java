/*
 * Wraps one myTarget ad through the static factory, and each bind copies its title, description
 * and call-to-action text into the big banner holder, then starts the icon and main image loads
 * through ImageBinder.
 */
package ru.pelraro.fragments.adapter;

import android.view.View;

import ru.pelraro.mailbox.content.MyTargetAdImpl;

/**
 * Puts a loaded myTarget ad into a big banner row: texts, rating, icon and main image.
 */
public class RbBigBannerBinder implements ViewRegistry.HolderBinder<BannersAdapter.RbBigBannerViewHolder> {

    private final MyTargetAdImpl ad;

    private RbBigBannerBinder(MyTargetAdImpl ad) {
        this.ad = ad;
    }

    public static RbBigBannerBinder create(MyTargetAdImpl ad) {
        return new RbBigBannerBinder(ad);
    }

    @Override
    public void bind(BannersAdapter.RbBigBannerViewHolder holder) {
        holder.subjectView.setText(ad.getTitle());
        holder.snippetView.setText(ad.getDescription());
        holder.installButton.setText(ad.getCtaText());
        // A rating of zero or less hides the bar with GONE, so it takes no room; the value is
        // still set either way.
        holder.ratingBar.setVisibility(ad.getRating() > 0 ? View.VISIBLE : View.GONE);
        holder.ratingBar.setRating(ad.getRating());
        ImageBinder.loadInto(holder.iconView, ad.getIconUrl());
        ImageBinder.loadInto(holder.getImageView(), ad.getImageUrl());
    }
}
