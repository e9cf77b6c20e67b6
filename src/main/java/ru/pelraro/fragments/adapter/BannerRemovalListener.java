package ru.pelraro.fragments.adapter;

import ru.pelraro.mailbox.content.AdvertisingBanner;

/**
 * Told when a banner leaves the list because the user closed it.
 */
public interface BannerRemovalListener {

    default void onBannerRemoved(AdvertisingBanner banner) {
        onBannerClose(banner);
    }

    default void onBannerClose(AdvertisingBanner banner) {
    }
}
