/*
 * Wraps several per-provider banner binders behind one binder and sends bind, unbind, visibility,
 * description and lifecycle calls to the binder matching the banner's current provider. The
 * constructor builds one binder per provider, each given this adapter as its callback, then
 * advances the banner past providers whose binder cannot show. Load results return through
 * onAdLoaded and onAdFailed. A failure unbinds and advances the banner, then either tells the
 * switch listener or reports the failure to the banner listener and logs an analytics event. The
 * banner object holds the shared current-provider state.
 */
package ru.pelraro.fragments.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;

/**
 * Holds one binder per ads provider of the banner and delegates to the binder of the current provider.
 * When loading fails, it moves on to the next provider of the banner.
 */
public class MultiProviderBannerAdapter extends BaseBannerBinder implements BannerCallback {

    /**
     * Keyed by provider; getCurrentBinder looks up the banner's current provider here, so a
     * provider absent from the map yields null.
     */
    private final Map<AdsProvider, BaseBannerBinder> providerBinders = new HashMap<>();
    private BannerSwitchListener switchListener;
    private BannerCallback bannerListener;

    public interface BannerSwitchListener {
        void onBannerSwitched(MultiProviderBannerAdapter adapter);
    }

    public MultiProviderBannerAdapter(Context context, @Nullable Activity activity, AdvertisingBanner banner, Advertising.Location location) {
        super(context, banner, location);
        // createBinders must run before selectFirstLoadable, because that loop calls canShow on
        // binders taken from this map.
        createBinders(context, activity, banner, location);
        selectFirstLoadable(banner);
    }

    public void setBannerListener(BannerCallback listener) {
        this.bannerListener = listener;
    }

    public void setSwitchListener(BannerSwitchListener listener) {
        switchListener = listener;
    }

    private void selectFirstLoadable(AdvertisingBanner banner) {
        boolean hasNext = true;
        // With no current provider yet, move to the first one; then keep advancing while the
        // current binder cannot show and moveToNext still reports more. Example: providers A, B, C
        // where only A cannot show ends on B.
        if (banner.getCurrentProvider() == null) {
            hasNext = banner.moveToNext();
        }
        while (!getCurrentBinder().canShow() && hasNext) {
            hasNext = banner.moveToNext();
        }
    }

    private void createBinders(Context context, @Nullable Activity activity, AdvertisingBanner banner, Advertising.Location location) {
        for (AdsProvider provider : getBanner().getAdsProviders()) {
            // Each binder gets this adapter as its callback, so its load results arrive at
            // onAdLoaded or onAdFailed below.
            BaseBannerBinder binder = provider.getType().getBinderFactory().createBannerBinder(context, activity, banner, location, this);
            providerBinders.put(provider, binder);
        }
    }

    @Override
    protected void onBind() {
        getCurrentBinder().setVisible(isVisible());
        getCurrentBinder().bind(getView());
    }

    @Override
    protected void unbind() {
        getCurrentBinder().unbind();
        super.unbind();
    }

    @Override
    protected String describe() {
        return getCurrentBinder().describe();
    }

    @Override
    public boolean isBannerVisible() {
        return getCurrentBinder().isBannerVisible();
    }

    private BaseBannerBinder getCurrentBinder() {
        AdsProvider currentProvider = getBanner().getCurrentProvider();
        return providerBinders.get(currentProvider);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The base detach runs before the current binder's detach.
        getCurrentBinder().onDetach();
    }

    @Override
    public void onAdLoaded() {
        // Binds only when a view is attached; the banner listener is notified either way.
        if (getView() != null) {
            getCurrentBinder().setVisible(isVisible());
            getCurrentBinder().bind(getView());
        }

        notifyLoaded();
    }

    @Override
    public void onAdFailed() {
        if (getView() != null) {
            // Failures are ignored while no view is attached. unbind runs while the failed
            // provider is still current, so it reaches the failed binder before moveToNext changes
            // the lookup.
            unbind();

            if (getBanner().moveToNext()) {
                notifyNextBanner();
            } else {
                notifyFailed();

                logSpinnerError();
            }
        }
    }

    private void notifyNextBanner() {
        if (switchListener != null) {
            switchListener.onBannerSwitched(this);
        }
    }

    private void notifyLoaded() {
        if (bannerListener != null) {
            bannerListener.onAdLoaded();
        }
    }

    private void notifyFailed() {
        if (bannerListener != null) {
            bannerListener.onAdFailed();
        }
    }

    @Analytics
    private void logSpinnerError() {
        Context context = getContext();
        Map<String, String> map = new LinkedHashMap<>();
        map.put("position", String.valueOf(getPosition()));
        // Contexts marked AnalyticsExempt skip the event, though the map is still built.
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).trackEvent("Ad_Spinner_Error", map);
        }
    }

    @Override
    void onResumeLoad() {
        getCurrentBinder().onResumeLoad();
    }
}
