package ru.pelraro.mailbox.content;

import android.content.SharedPreferences;

import java.util.List;

import ru.pelraro.mailbox.cmd.database.AdvertisingContentInfo;

/**
 * The data manager's part for advertising: loading the content of a location (stored or fresh)
 * and trackers that report what the user did with an ad.
 */
public interface AdsManager extends EntityManager<AdvertisingContent<?>, AdvertisingContentInfo> {

    AdsTracker<? extends AdsTracker<?>> tracker(Advertising.Location location);

    AdsTracker<? extends AdsTracker<?>> tracker(List<AdsStatistic> adsStatistics);

    AdsLinkTracker tracker(String link);

    void visitScreen(Screen screen);

    boolean shouldShowAds(Screen screen, BannersContent content);

    /**
     * A screen that shows ads only on some of its visits; it keeps its visit count in the ads
     * preferences.
     */
    interface Screen {

        void visited(SharedPreferences preferences);

        boolean shouldShow(SharedPreferences preferences, BannersContent content);
    }
}
