package ru.pelraro.fragments.adapter;

import android.support.annotation.StringRes;
import android.view.View;

/**
 * Makes the label of a banner row the ad choices link: its title, and what a tap on it opens.
 */
public class AdChoicesBinder implements ViewRegistry.HolderBinder<BannersAdapter.LabelBannerViewHolder> {

    @StringRes
    private int title;
    private View.OnClickListener onClickListener;

    public static AdChoicesBinder create() {
        return new AdChoicesBinder();
    }

    public AdChoicesBinder setTitle(@StringRes int title) {
        this.title = title;
        return this;
    }

    public AdChoicesBinder setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        return this;
    }

    @Override
    public void bind(BannersAdapter.LabelBannerViewHolder holder) {
        holder.labelView.setText(title);
        holder.labelView.setOnClickListener(onClickListener);
    }
}
