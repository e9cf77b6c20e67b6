package ru.pelraro.fragments.adapter.ads;

import android.net.Uri;
import android.support.annotation.Nullable;
import android.view.View;

import com.google.android.gms.ads.formats.NativeAd;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.adapter.BannersAdapter;

/**
 * A loaded Google native ad of either format, with its texts and images, and how it is put into
 * a banner row: in the ad view of its format, whose asset views are the row's own views.
 */
public abstract class NativeAdWrapper {

    @Nullable
    public abstract String getTitle();

    @Nullable
    public abstract String getSnippet();

    @Nullable
    public abstract String getButtonTitle();

    @Nullable
    public abstract Uri getIcon();

    @Nullable
    public abstract List<Uri> getImages();

    /**
     * Shows the ad view of this format in the row and hides the other one.
     */
    public abstract NativeAdWrapper prepare(BannersAdapter.BannerViewHolder holder);

    /**
     * Puts the ad's texts into the row and hands the row's views to the ad view.
     */
    public abstract void bindTo(BannersAdapter.BannerViewHolder holder);

    protected void setTexts(BannersAdapter.BannerViewHolder holder) {
        holder.subjectView.setText(getTitle());
        holder.snippetView.setText(getSnippet());
        holder.installButton.setText(getButtonTitle());
    }

    protected static void show(@Nullable View shown, @Nullable View hidden) {
        if (shown != null) {
            shown.setVisibility(View.VISIBLE);
        }
        if (hidden != null) {
            hidden.setVisibility(View.GONE);
        }
    }

    @Nullable
    protected static String text(@Nullable CharSequence text) {
        return text == null ? null : text.toString();
    }

    @Nullable
    protected static Uri uri(@Nullable NativeAd.Image image) {
        return image == null ? null : image.getUri();
    }

    @Nullable
    protected static List<Uri> uris(@Nullable List<NativeAd.Image> images) {
        if (images == null) {
            return null;
        }
        List<Uri> result = new ArrayList<>();
        for (NativeAd.Image image : images) {
            result.add(image.getUri());
        }
        return result;
    }

    public String getDescription() {
        return "title: " + getTitle() + "\nsnippet: " + getSnippet() + "\nbtnTitle: " + getButtonTitle()
                + "\nicon: " + getIcon() + "\nimages: " + getImages();
    }
}
