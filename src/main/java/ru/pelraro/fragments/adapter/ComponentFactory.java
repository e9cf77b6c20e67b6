package ru.pelraro.fragments.adapter;

import ru.pelraro.mailbox.content.MyTargetAdImpl;

/**
 * Puts a loaded myTarget ad into a banner row (title, description, call to action) and lets the
 * ad network watch the row.
 */
public class ComponentFactory implements ViewRegistry.HolderBinder<BannersAdapter.BannerViewHolder> {

    private final MyTargetAdImpl ad;

    public ComponentFactory(MyTargetAdImpl ad) {
        this.ad = ad;
    }

    @Override
    public void bind(BannersAdapter.BannerViewHolder holder) {
        holder.subjectView.setText(ad.getTitle());
        holder.snippetView.setText(ad.getDescription());
        holder.installButton.setText(ad.getCtaText());
        ad.registerView(holder.itemBase);
    }
}
