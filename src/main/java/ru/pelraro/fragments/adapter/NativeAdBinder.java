/*
 * Fills the subject and snippet views of a banner row from the headline and summary assets of a
 * Flurry native ad.
 */
package ru.pelraro.fragments.adapter;

import com.flurry.android.ads.FlurryAdNative;
import com.flurry.android.ads.FlurryAdNativeAsset;

/**
 * Puts a loaded Flurry native ad into a banner row: its headline and summary.
 */
public class NativeAdBinder implements ViewRegistry.HolderBinder<BannersAdapter.BannerViewHolder> {

    private final FlurryAdNative ad;

    private NativeAdBinder(FlurryAdNative ad) {
        this.ad = ad;
    }

    public static NativeAdBinder create(FlurryAdNative ad) {
        return new NativeAdBinder(ad);
    }

    @Override
    public void bind(BannersAdapter.BannerViewHolder holder) {
        holder.subjectView.setText(value("headline"));
        holder.snippetView.setText(value("summary"));
    }

    private String value(String key) {
        FlurryAdNativeAsset asset = ad.getAsset(key);
        // A missing asset gives null, and a TextView shows null text as empty.
        return asset == null ? null : asset.getValue();
    }
}
