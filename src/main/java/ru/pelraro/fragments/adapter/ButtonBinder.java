package ru.pelraro.fragments.adapter;

import android.view.View;

import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.AdvertisingBanner;

/**
 * Fills a banner row from the ad server's own banner: title, description, and the action button
 * with its text and what a tap does.
 */
public class ButtonBinder implements ViewRegistry.HolderBinder<BannersAdapter.BannerViewHolder> {

    private final AdvertisingBanner banner;
    private String text;
    private View.OnClickListener onClickListener;

    private ButtonBinder(AdvertisingBanner banner) {
        this.banner = banner;
    }

    public static ButtonBinder create(AdvertisingBanner banner) {
        return new ButtonBinder(banner);
    }

    /**
     * Setters return this so calls can be chained after create(). They must run before bind, which
     * reads the fields at bind time; a field never set binds as null.
     */
    public ButtonBinder setText(String text) {
        this.text = text;
        return this;
    }

    public ButtonBinder setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        return this;
    }

    @Override
    public void bind(BannersAdapter.BannerViewHolder holder) {
        // With no current provider, the title and description views are left untouched, so a
        // recycled holder keeps the text of its previous banner. The button is still set below.
        AdsProvider provider = banner.getCurrentProvider();
        if (provider != null) {
            holder.subjectView.setText(provider.getTitle());
            holder.snippetView.setText(provider.getDescription());
        }
        // A null text or listener from an unused setter is still applied, which empties the button
        // or drops its earlier click handler.
        holder.installButton.setText(text);
        holder.installButton.setOnClickListener(onClickListener);
    }
}
