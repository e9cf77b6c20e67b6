/*
 * Fills a big banner row from a loaded NativeAd and wires the choices view. create() builds the
 * binder, and the two chained setters store a banner and a click listener that take effect at bind
 * time.
 */
package ru.pelraro.fragments.adapter;

import android.view.View;

import com.facebook.ads.NativeAd;

import ru.pelraro.mailbox.content.AdvertisingBanner;

/**
 * Puts a loaded Audience Network ad into a big banner row: title, body, social context, call to
 * action and icon; the ad choices icon opens the ad choices link.
 */
public class FacebookBigBannerContentBinder implements ViewRegistry.HolderBinder<BannersAdapter.FacebookBigBannerViewHolder> {

    private final NativeAd ad;
    private AdvertisingBanner banner;
    private View.OnClickListener onClickListener;

    private FacebookBigBannerContentBinder(NativeAd ad) {
        this.ad = ad;
    }

    public static FacebookBigBannerContentBinder create(NativeAd ad) {
        return new FacebookBigBannerContentBinder(ad);
    }

    public FacebookBigBannerContentBinder setBanner(AdvertisingBanner banner) {
        this.banner = banner;
        return this;
    }

    public FacebookBigBannerContentBinder setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        return this;
    }

    @Override
    public void bind(BannersAdapter.FacebookBigBannerViewHolder holder) {
        // Every text and the icon are read from the ad again on each bind.
        holder.titleView.setText(ad.f());
        holder.snippetView.setText(ad.h());
        holder.socialContextView.setText(ad.j());
        holder.installButton.setText(ad.i());
        NativeAd.Image icon = ad.d();
        // A null image object passes null to loadInto instead of failing on icon.a().
        ImageBinder.loadInto(holder.iconView, icon == null ? null : icon.a());
        // The listener from setOnClickListener is attached as it stands. If it was never set, null
        // goes to setOnClickListener, which clears any handler a recycled holder had.
        holder.choicesView.setOnClickListener(onClickListener);
    }

    @Override
    public String toString() {
        // The banner set through setBanner is only read here, and prints as null when unset.
        return "FacebookBigBannerContentBinder{" + banner + "}";
    }
}
