/*
 * Records ad tracking events by storing tracking URLs for later sending. Each of open,
 * showOnScroll and close takes the tracking URLs of its action type from the statistics given at
 * construction and wraps them as advertising URL objects. It then submits an insert command
 * through the data manager, reporting to the base class's completion listener. Every method
 * returns the same instance, so tracker calls can be chained.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.database.InsertAdvertisingUrlCommand;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.AdsStatistic;
import ru.pelraro.mailbox.content.AdvertisingFactory;
import ru.pelraro.mailbox.content.AdvertisingUrl;

public class AdsTrackerStat extends AdsManagerImpl.AbstractAdsTrackerImpl<AdsTrackerStat> {
    /**
     * Kept by reference, not copied, so each submit filters the collection's contents as they are
     * at that moment.
     */
    private final Collection<AdsStatistic> mAdsStatistics;
    private final AdvertisingFactory mFactory;

    public AdsTrackerStat(Context context, CommonDataManager dataManager, ExecutorService tp, CommandContext executorSelector, Collection<AdsStatistic> adsStatistics) {
        super(context, dataManager, tp, executorSelector);
        mAdsStatistics = adsStatistics;
        mFactory = new AdvertisingFactory();
    }

    @Override
    public AdsTrackerStat open() {
        // Opening the ad is recorded as a CLICK action.
        return submitSelectCommand(AdsStatistic.ActionType.CLICK);
    }

    @Override
    public AdsTrackerStat showOnScroll() {
        return submitSelectCommand(AdsStatistic.ActionType.SHOWNONSCROLL);
    }

    @Override
    public AdsTrackerStat close() {
        return submitSelectCommand(AdsStatistic.ActionType.CLOSEDBYUSER);
    }

    @Override
    public AdsTrackerStat externalProviderError() {
        return this;
    }

    @Override
    public AdsTrackerStat injectError(int code) {
        return this;
    }

    @Override
    public AdsTrackerStat trackAdsProviders(AdsProvider... providerType) {
        return this;
    }

    @Override
    public AdsTrackerStat trackAdsProvidersIds(Long... providerType) {
        return this;
    }

    @Override
    public AdsTrackerStat trackBannersContent(long responseCode) {
        return this;
    }

    /**
     * The work is queued on the data manager and this returns at once. The insert command carries
     * the action type along with the URLs, so one command type serves click, scroll-show and close
     * events.
     */
    private AdsTrackerStat submitSelectCommand(AdsStatistic.ActionType actionType) {
        List<String> urls = mFactory.getTrackingUrlsByType(mAdsStatistics, actionType);
        // The factory builds its collection from a String array, so the filtered list is copied
        // into a presized array first.
        String[] urlsArray = urls.toArray(new String[urls.size()]);
        Collection<AdvertisingUrl> advertisingUrls = mFactory.createCollection(urlsArray);
        InsertAdvertisingUrlCommand command = InsertAdvertisingUrlCommand.create(getContext(), advertisingUrls, actionType);
        getDataManager().submitRequest(command, getCmdCompleteListener());
        return this;
    }
}
