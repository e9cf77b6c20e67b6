/*
 * Binds a string resource into a labelled banner row: create() and then withTitle() record the
 * resource id, and each bind sets it as the label's text.
 */
package ru.pelraro.fragments.adapter;

import android.support.annotation.StringRes;

/**
 * Sets the title of the ad label of a banner row.
 */
public class ServerCommandCallback implements ViewRegistry.HolderBinder<BannersAdapter.LabelBannerViewHolder> {

    /**
     * Starts at 0, which names no string resource, so withTitle must run before bind.
     */
    @StringRes
    private int title;

    public static ServerCommandCallback create() {
        return new ServerCommandCallback();
    }

    public ServerCommandCallback withTitle(@StringRes int title) {
        this.title = title;
        return this;
    }

    @Override
    public void bind(BannersAdapter.LabelBannerViewHolder holder) {
        holder.labelView.setText(title);
    }
}
