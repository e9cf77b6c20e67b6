/*
 * Prepares a plain banner row before its ad content is bound: a builder chain records the
 * backgrounds and the label visibility, and bind clears the holder's extras and then applies them.
 * Values left at their defaults are skipped, so the row keeps whatever its layout or an earlier
 * part set.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.annotation.DrawableRes;

import ru.pelraro.mailbox.content.AdvertisingBanner;

/**
 * Sets up a plain banner row: the backgrounds of the row and of its button, the number of
 * snippet lines and (when given) the visibility of the ad label.
 */
public class ViewBuilder implements ViewRegistry.HolderBinder<BannersAdapter.BannerViewHolder> {

    /**
     * Marks a label visibility that was never given; being negative, it can't clash with
     * View.VISIBLE, INVISIBLE or GONE.
     */
    private static final int UNSET = -1;

    private final AdvertisingBanner banner;
    /**
     * A resource id of 0 means none was given, so bind leaves that background alone; the same
     * holds for the button background.
     */
    private int itemBackground;
    private int buttonBackground;
    private int labelVisibility = UNSET;

    private ViewBuilder(AdvertisingBanner banner) {
        this.banner = banner;
    }

    public static ViewBuilder create(AdvertisingBanner banner, Context context) {
        return new ViewBuilder(banner);
    }

    public ViewBuilder setItemBackground(@DrawableRes int itemBackground) {
        this.itemBackground = itemBackground;
        return this;
    }

    /**
     * Alias of setItemBackground; like every setter here it returns this for chaining.
     */
    public ViewBuilder withItemBackground(@DrawableRes int itemBackground) {
        return setItemBackground(itemBackground);
    }

    public ViewBuilder setButtonBackground(@DrawableRes int buttonBackground) {
        this.buttonBackground = buttonBackground;
        return this;
    }

    public ViewBuilder withButtonBackground(@DrawableRes int buttonBackground) {
        return setButtonBackground(buttonBackground);
    }

    public ViewBuilder setLabelVisibility(int labelVisibility) {
        this.labelVisibility = labelVisibility;
        return this;
    }

    @Override
    public void bind(BannersAdapter.BannerViewHolder holder) {
        holder.clearExtras();
        if (itemBackground != 0) {
            holder.itemBase.setBackgroundResource(itemBackground);
        }
        if (buttonBackground != 0) {
            holder.installButton.setBackgroundResource(buttonBackground);
        }
        // The label is touched only after setLabelVisibility, so by default it keeps the state it
        // already had.
        if (labelVisibility != UNSET) {
            holder.googleLabel.setVisibility(labelVisibility);
        }
        // Gives the snippet at least one line: a holder reporting 0 or a negative count gets
        // maxLines 1, while 3 gives 3.
        holder.snippetView.setMaxLines(Math.max(1, holder.getSnippetLines()));
    }

    @Override
    public String toString() {
        return "ViewBuilder{" + banner + "}";
    }
}
