package ru.pelraro.fragments.mailbox;

/**
 * Told by an interstitial binder how its ad went: ready to show, failed (so the next provider is
 * tried), or closed by the user.
 */
public interface InterstitialCallback {

    void onAdReady();

    void loadNextAd();

    void onClose();

    default void onInterstitialLoaded() {
        onAdReady();
    }

    default void onInterstitialFailed() {
        loadNextAd();
    }

    default void onInterstitialLoadFailed() {
        onInterstitialFailed();
    }

    default void onInterstitialClosed() {
        onClose();
    }
}
