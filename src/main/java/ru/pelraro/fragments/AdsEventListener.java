package ru.pelraro.fragments;

/**
 * Told when a banner has been seen in the list long enough to count as shown.
 */
public interface AdsEventListener {

    void trackAdsProviderId(long adsProviderId);
}
