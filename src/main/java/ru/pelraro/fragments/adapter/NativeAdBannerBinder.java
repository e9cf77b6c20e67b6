package ru.pelraro.fragments.adapter;

import ru.pelraro.mailbox.content.MyTargetAdImpl;

/**
 * Shows the icon of a loaded myTarget ad in the avatar of a banner row.
 */
public class NativeAdBannerBinder implements ViewRegistry.HolderBinder<BannersAdapter.AvatarBannerViewHolder> {

    private final MyTargetAdImpl ad;

    public NativeAdBannerBinder(MyTargetAdImpl ad) {
        this.ad = ad;
    }

    @Override
    public void bind(BannersAdapter.AvatarBannerViewHolder holder) {
        ImageBinder.loadInto(holder.checkbox, ad.getIconUrl());
    }
}
