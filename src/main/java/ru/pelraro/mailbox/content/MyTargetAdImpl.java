/*
 * Wraps a native ad and reads its banner's texts, image URLs and rating, returning null or 0 when
 * the ad has no banner. registerView hands a view to the ad so the ad network can track it.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.Nullable;
import android.view.View;

import com.my.target.nativeads.NativeAd;
import com.my.target.nativeads.banners.NativePromoBanner;
import com.my.target.nativeads.models.ImageData;

/**
 * A loaded myTarget native ad as the banner rows show it: its texts and image URLs, and the view
 * the ad network watches for shows and clicks.
 */
public class MyTargetAdImpl {

    private final NativeAd nativeAd;
    private final NativePromoBanner banner;

    private MyTargetAdImpl(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
        // The banner is read once here, and every getter checks it for null.
        this.banner = nativeAd.getBanner();
    }

    public static MyTargetAdImpl from(NativeAd nativeAd) {
        return new MyTargetAdImpl(nativeAd);
    }

    @Nullable
    public String getTitle() {
        return banner == null ? null : banner.getTitle();
    }

    @Nullable
    public String getDescription() {
        return banner == null ? null : banner.getDescription();
    }

    @Nullable
    public String getCtaText() {
        return banner == null ? null : banner.getCtaText();
    }

    @Nullable
    public String getIconUrl() {
        // An icon or image that is missing gives null rather than a URL.
        return banner == null ? null : url(banner.getIcon());
    }

    @Nullable
    public String getImageUrl() {
        return banner == null ? null : url(banner.getImage());
    }

    public float getRating() {
        // Returns 0 when the ad has no banner.
        return banner == null ? 0 : banner.getRating();
    }

    public void registerView(View view) {
        nativeAd.registerView(view);
    }

    @Nullable
    private static String url(@Nullable ImageData image) {
        return image == null ? null : image.getUrl();
    }
}
