package ru.pelraro.mailbox.content;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Picks the tracking URLs of a banners content for one action: the URLs that the content's
 * providers hold for that action type.
 */
public abstract class BaseSelectStatisticRule implements SelectStatisticRule<AdvertisingUrl, BannersContent> {

    private final AdsStatistic.ActionType mActionType;

    protected BaseSelectStatisticRule(AdsStatistic.ActionType actionType) {
        mActionType = actionType;
    }

    public AdsStatistic.ActionType getActionType() {
        return mActionType;
    }

    @Override
    public Collection<AdvertisingUrl> apply(BannersContent content) {
        List<AdvertisingUrl> urls = new ArrayList<>();
        if (content.getBanners() == null) {
            return urls;
        }
        for (AdvertisingBanner banner : content.getBanners()) {
            for (AdsProvider provider : selectProviders(content, banner)) {
                if (provider.getStatistics() == null) {
                    continue;
                }
                for (AdsStatistic statistic : provider.getStatistics()) {
                    if (statistic.getActionType() == mActionType && statistic.getUrl() != null) {
                        urls.add(new AdvertisingUrl(toUrl(statistic.getUrl())));
                    }
                }
            }
        }
        return urls;
    }

    /**
     * The providers of the banner whose URLs are taken.
     */
    protected abstract Collection<AdsProvider> selectProviders(BannersContent content, AdvertisingBanner banner);

    protected String toUrl(String url) {
        return url;
    }

    /**
     * A user action on banners: the URLs of the given providers.
     */
    public static class BannersAction extends BaseSelectStatisticRule {

        private final Collection<Long> mProviderIds;

        public BannersAction(Collection<Long> providerIds, AdsStatistic.ActionType actionType) {
            super(actionType);
            mProviderIds = new ArrayList<>(providerIds);
        }

        @Override
        protected Collection<AdsProvider> selectProviders(BannersContent content, AdvertisingBanner banner) {
            List<AdsProvider> providers = new ArrayList<>();
            if (banner.getAdsProviders() != null) {
                for (AdsProvider provider : banner.getAdsProviders()) {
                    if (mProviderIds.contains(provider.getId())) {
                        providers.add(provider);
                    }
                }
            }
            return providers;
        }
    }

    /**
     * An outside ad network failed to fill the banners of one content: the error URLs of the
     * providers that were being shown.
     */
    public static class ExternalProviderError extends BaseSelectStatisticRule {

        private final long mBannersContentId;

        public ExternalProviderError(long bannersContentId) {
            super(AdsStatistic.ActionType.EXTERNALPROVIDERERROR);
            mBannersContentId = bannersContentId;
        }

        @Override
        protected Collection<AdsProvider> selectProviders(BannersContent content, AdvertisingBanner banner) {
            List<AdsProvider> providers = new ArrayList<>();
            AdsProvider current = banner.getCurrentProvider();
            if (content.getId() == mBannersContentId && current != null) {
                providers.add(current);
            }
            return providers;
        }
    }

    /**
     * Banners could not be put into the list: the failure URLs of the shown providers, told the
     * error type.
     */
    public static class InjectFail extends BaseSelectStatisticRule {

        private final int mErrorType;

        public InjectFail(int errorType) {
            super(AdsStatistic.ActionType.INJECTFAIL);
            mErrorType = errorType;
        }

        @Override
        protected Collection<AdsProvider> selectProviders(BannersContent content, AdvertisingBanner banner) {
            List<AdsProvider> providers = new ArrayList<>();
            AdsProvider current = banner.getCurrentProvider();
            if (current != null) {
                providers.add(current);
            }
            return providers;
        }

        @Override
        protected String toUrl(String url) {
            return Uri.parse(url).buildUpon().appendQueryParameter("error_type", String.valueOf(mErrorType)).build().toString();
        }
    }
}
