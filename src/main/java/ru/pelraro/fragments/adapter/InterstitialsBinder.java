package ru.pelraro.fragments.adapter;

/**
 * Loads and shows one provider's interstitial; it reports to its
 * {@link ru.pelraro.fragments.mailbox.InterstitialCallback}.
 */
public interface InterstitialsBinder {

    void load();

    void show();

    void cancel();
}
