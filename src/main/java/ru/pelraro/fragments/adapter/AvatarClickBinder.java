package ru.pelraro.fragments.adapter;

import android.view.View;

/**
 * Makes a tap on the avatar of a banner row do what a tap on its button does.
 */
public class AvatarClickBinder implements ViewRegistry.HolderBinder<BannersAdapter.AvatarBannerViewHolder> {

    private final View.OnClickListener onClickListener;

    public AvatarClickBinder(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public void bind(BannersAdapter.AvatarBannerViewHolder holder) {
        holder.checkbox.setOnClickListener(onClickListener);
    }
}
