package ru.pelraro.mailbox.content;

/**
 * Reports what the user did with an ad (opened it, saw it, closed it) and ad errors, for the
 * providers and content set on it; the reports are sent by {@link #requestSync()}.
 */
public interface AdsTracker<T extends AdsTracker<?>> extends ActionBuilder<T> {

    T trackAdsProviders(AdsProvider... providers);

    T trackAdsProvidersIds(Long... providerIds);

    T trackBannersContent(long contentId);

    T open();

    T showOnScroll();

    T close();

    T externalProviderError();

    T injectError(int errorType);

    T requestSync();
}
