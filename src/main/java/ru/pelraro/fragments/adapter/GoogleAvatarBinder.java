package ru.pelraro.fragments.adapter;

/**
 * Makes the avatar of a banner row the icon view of a Google app install ad.
 */
public class GoogleAvatarBinder implements ViewRegistry.HolderBinder<BannersAdapter.AvatarBannerViewHolder> {

    @Override
    public void bind(BannersAdapter.AvatarBannerViewHolder holder) {
        if (holder.googleAppInstallView != null) {
            holder.googleAppInstallView.setIconView(holder.checkbox);
        }
    }
}
