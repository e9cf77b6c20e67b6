package ru.pelraro.fragments.adapter;

/**
 * Told by a banner binder whether its provider filled the banner.
 */
public interface BannerCallback {

    void onAdLoaded();

    void onAdFailed();

    default void onBannerLoaded() {
        onAdLoaded();
    }

    default void onBannerFailed() {
        onAdFailed();
    }
}
