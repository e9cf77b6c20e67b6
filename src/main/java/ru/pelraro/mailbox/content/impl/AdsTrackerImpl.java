/*
 * Records advertising statistics for one ad location by turning user actions on tracked providers
 * into AdsStatisticCommand runs on the shared tracker executor. Provider objects and raw ids are
 * collected first through the track methods. Each action method then builds a statistic rule from
 * the current id list, so tracking must be set up before open, showOnScroll or close. Closing also
 * stores a close time on each distinct banner and saves it through the data manager.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CloseBannerCommand;
import ru.pelraro.mailbox.cmd.AdsStatisticCommand;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.AdsStatistic;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.BaseSelectStatisticRule;

public class AdsTrackerImpl extends AdsManagerImpl.AbstractAdsTrackerImpl<AdsTrackerImpl> {

    private final List<AdsProvider> mAdsProviders = new ArrayList<>();
    private final List<Long> mAdsProvidersIds = new ArrayList<>();
    private final Advertising.Location mContentType;
    /**
     * Stays 0 unless trackBannersContent sets it; externalProviderError reports whatever value it
     * holds.
     */
    private long mBannersContentId = 0;

    public AdsTrackerImpl(Context context, CommonDataManager manager, Advertising.Location type, ExecutorService trackerExecutor, CommandContext executorSelector) {
        super(context, manager, trackerExecutor, executorSelector);
        mContentType = type;
    }

    @Override
    public AdsTrackerImpl trackAdsProviders(AdsProvider... providers) {
        mAdsProviders.addAll(Arrays.asList(providers));
        // Appends the id of every provider in the list, so ids from providers and ids from
        // trackAdsProvidersIds end up in one list.
        initBannersIds();
        return this;
    }

    @Override
    public AdsTrackerImpl trackAdsProvidersIds(Long... ads) {
        mAdsProvidersIds.addAll(Arrays.asList(ads));
        return this;
    }

    @Override
    public AdsTrackerImpl trackBannersContent(long contentId) {
        mBannersContentId = contentId;
        return this;
    }

    private void initBannersIds() {
        for (AdsProvider provider : mAdsProviders) {
            mAdsProvidersIds.add(provider.getId());
        }
    }

    @Override
    public AdsTrackerImpl open() {
        // open first records SHOWNONSCROLL through showOnScroll, then CLICK, both with the same id
        // list.
        showOnScroll();
        insertAdsStatistic(new BaseSelectStatisticRule.BannersAction(mAdsProvidersIds, AdsStatistic.ActionType.CLICK));
        return this;
    }

    @Override
    public AdsTrackerImpl showOnScroll() {
        insertAdsStatistic(new BaseSelectStatisticRule.BannersAction(mAdsProvidersIds, AdsStatistic.ActionType.SHOWNONSCROLL));
        return this;
    }

    private Set<AdvertisingBanner> getUniqueBanners() {
        // A set collapses providers that share an equal banner, so each banner is closed only
        // once.
        HashSet<AdvertisingBanner> banners = new HashSet<>();

        for (AdsProvider provider : mAdsProviders) {
            banners.add(provider.getBanner());
        }

        return banners;
    }

    @Override
    public AdsTrackerImpl close() {
        for (AdvertisingBanner banner : getUniqueBanners()) {
            banner.setCloseTimestamp(System.currentTimeMillis());
            CloseBannerCommand closeBannerCommand = new CloseBannerCommand(getDataManager().getApplicationContext(), banner);
            // The listener from withCompleteListener, possibly null, is passed with each close
            // request.
            getDataManager().submitRequest(closeBannerCommand, getCmdCompleteListener());
        }
        // Recorded after the close commands are submitted, with every tracked provider id.
        insertAdsStatistic(new BaseSelectStatisticRule.BannersAction(mAdsProvidersIds, AdsStatistic.ActionType.CLOSEDBYUSER));
        return this;
    }

    @Override
    public AdsTrackerImpl externalProviderError() {
        insertAdsStatistic(new BaseSelectStatisticRule.ExternalProviderError(mBannersContentId));
        return this;
    }

    @Override
    public AdsTrackerImpl injectError(int errorType) {
        insertAdsStatistic(new BaseSelectStatisticRule.InjectFail(errorType));
        return this;
    }

    protected void insertAdsStatistic(BaseSelectStatisticRule statistic) {
        // The action type is taken from the rule itself, so each rule decides what it reports.
        executeTrackerCommand(new AdsStatisticCommand(getContext(),
                mContentType, statistic, statistic.getActionType()));
    }
}
