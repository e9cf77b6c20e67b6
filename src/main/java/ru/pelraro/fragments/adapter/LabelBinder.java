package ru.pelraro.fragments.adapter;

import android.support.annotation.StringRes;

/**
 * Sets the text of the ad label of a banner row.
 */
public class LabelBinder implements ViewRegistry.HolderBinder<BannersAdapter.LabelBannerViewHolder> {

    @StringRes
    private int label;

    public static LabelBinder create() {
        return new LabelBinder();
    }

    public LabelBinder setLabel(@StringRes int label) {
        this.label = label;
        return this;
    }

    @Override
    public void bind(BannersAdapter.LabelBannerViewHolder holder) {
        holder.labelView.setText(label);
    }
}
