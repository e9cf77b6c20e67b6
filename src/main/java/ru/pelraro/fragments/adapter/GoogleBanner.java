/*
 * Runs one medium-rectangle banner in the message location, using an SDK ad view taken from a
 * viewability tracker. setParameters has to run before setViewTracker. setViewTracker configures
 * the view and immediately calls logRequest, which loads the ad, starts a hide timeout and logs
 * the request using params. When the SDK reports a load, logReceive cancels the hide timeout and
 * starts ImpressionTracker. That tracker is the action listener: on each action it checks
 * visibility, and after 500 ms of enough visibility it records one manual impression. Opens and
 * load failures go to AdsManager trackers. All four log methods build the same analytics
 * parameters and skip the event for an AnalyticsExempt context.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.mailbox.content.AdsManager;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingParameters;
import ru.pelraro.util.TimerScheduler;
import ru.pelraro.utils.Locator;

public class GoogleBanner implements AdvertisingView {

    @NonNull
    private final AdvertisingBanner banner;

    @NonNull
    private final Context context;

    @NonNull
    private final AdsManager adsManager;

    /**
     * Null until setViewTracker runs. The hide runnable, the log methods and ImpressionTracker all
     * dereference it without a check.
     */
    private PublisherAdView adView;
    /**
     * Located once at construction and shared by the hide timeout and the 500 ms impression check.
     */
    @NonNull
    private TimerScheduler utilLocator;
    /**
     * Handle of the pending hide task. It is null until logRequest schedules it, and logReceive
     * cancels it without a null check, which relies on setViewTracker having run first.
     */
    private TimerScheduler.CancelHandle refreshCancel;
    private AdvertisingParameters params;
    /**
     * Supplied by the tracker; isVisibleEnough asks it to fill in the on-screen rectangle of the
     * ad view.
     */
    private AdvertisingView.ViewabilityListener adCallback;
    private final ImpressionTracker visibilityTracker;

    public GoogleBanner(@NonNull Context context,
                        @NonNull AdsManager adsManager,
                        @NonNull AdvertisingBanner banner) {
        this.banner = banner;
        this.context = context;
        this.adsManager = adsManager;
        utilLocator = Locator.from(context).locate(TimerScheduler.class);
        visibilityTracker = new ImpressionTracker();
    }

    @Override
    public void setParameters(AdvertisingParameters p) {
        params = p;
    }

    @Override
    public void setViewTracker(AdvertisingView.ViewabilityTracker trackable) {
        // The tracker's view must be a PublisherAdView, or this cast throws ClassCastException.
        adView = (PublisherAdView) trackable.getView();
        adCallback = trackable.getListener();
        adView.setAdUnitId(banner.getCurrentProvider().getPlacementId());
        adView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
        adView.setAdListener(new BannerAdListener());
        // With manual impressions on, the SDK does not count an impression by itself; the only one
        // recorded comes from recordManualImpression in logImpression.
        adView.setManualImpressionsEnabled(true);
        // Comes last because logRequest starts loading, and the unit id, sizes and listener must
        // be set before loadAd.
        logRequest(banner, params);
    }

    @Override
    public AdvertisingView.ActionListener getActionListener() {
        return visibilityTracker;
    }

    @Override
    public void trackImpression() {
        // Only stops the hide timeout so a visible ad is not hidden; it records no impression
        // itself. The null check covers a call made before logRequest scheduled anything.
        if (refreshCancel != null) {
            refreshCancel.cancel();
        }
    }

    // Hides the ad view if it has not loaded within the provider's delay timeout
    private void scheduleHide() {
        // The delay comes from the current provider. The handle is kept so logReceive and
        // trackImpression can cancel the hide.
        refreshCancel = utilLocator.schedule(banner.getCurrentProvider().getDelayTimeout(), new Runnable() {
            @Override
            public void run() {
                adView.setVisibility(View.GONE);
            }
        });
    }

    private Context getContext() {
        return context;
    }

    @Analytics
    private void logRequest(AdvertisingBanner advertisingBanner, AdvertisingParameters params) {
        adView.loadAd(new PublisherAdRequest.Builder().build());
        // Scheduled right after loadAd, so the timeout counts from the moment the request starts.
        scheduleHide();
        Context context = getContext();
        Map<String, String> analyticParams = new LinkedHashMap<String, String>();
        // In all four log methods, location and adIndex are both the fixed value "message".
        analyticParams.put("location", String.valueOf("message"));
        analyticParams.put("adIndex", String.valueOf("message"));

        ProviderInfo providerInfo = new ProviderInfo();

        analyticParams.put("adSource", String.valueOf(providerInfo.getProviderType(advertisingBanner)));
        boolean sourceAdLibrary = providerInfo.isEnabled();

        SegmentInfo segmentInfo = new SegmentInfo();

        analyticParams.put("adJSONname", String.valueOf(segmentInfo.getSegment(params)));
        boolean segmentAdLibrary = segmentInfo.isEnabled();
        // Both isEnabled methods return false, so adLibrary is always false here and the event is
        // logged whenever the context is not AnalyticsExempt.
        boolean adLibrary = sourceAdLibrary || segmentAdLibrary;

        if (!(context instanceof AnalyticsExempt) && !adLibrary) {
            // Runs only when params was set before setViewTracker; otherwise getSegment above has
            // already thrown a NullPointerException.
            AnalyticsTracker.from(context).logEvent("AdGooRequest_Event", analyticParams);
        }
    }

    @Analytics
    private void logReceive(AdvertisingBanner advertisingBanner, AdvertisingParameters params) {
        // Cancelling keeps the loaded ad visible. reset clears shown so a fresh load can count a
        // new impression, and onAction checks visibility at once in case the view is already on
        // screen and no further scroll arrives.
        refreshCancel.cancel();
        visibilityTracker.reset();
        visibilityTracker.onAction();

        Context context = getContext();
        Map<String, String> analyticParams = new LinkedHashMap<String, String>();
        analyticParams.put("location", String.valueOf("message"));
        analyticParams.put("adIndex", String.valueOf("message"));

        ProviderInfo providerInfo = new ProviderInfo();

        analyticParams.put("adSource", String.valueOf(providerInfo.getProviderType(advertisingBanner)));
        boolean sourceAdLibrary = providerInfo.isEnabled();

        SegmentInfo segmentInfo = new SegmentInfo();

        analyticParams.put("adJSONname", String.valueOf(segmentInfo.getSegment(params)));
        boolean segmentAdLibrary = segmentInfo.isEnabled();
        boolean adLibrary = sourceAdLibrary || segmentAdLibrary;

        if (!(context instanceof AnalyticsExempt) && !adLibrary) {
            AnalyticsTracker.from(context).logEvent("AddGooReceive_Event", analyticParams);
        }
    }

    @Analytics
    private void logClick(AdvertisingBanner advertisingBanner, AdvertisingParameters params) {
        // Counts the open with the ads tracker before analytics, whether or not the analytics
        // event is skipped.
        adsManager.tracker(Advertising.Location.MESSAGE)
                .trackAdsProviders(banner.getCurrentProvider())
                .open();
        Context context = getContext();
        Map<String, String> analyticParams = new LinkedHashMap<String, String>();
        analyticParams.put("location", String.valueOf("message"));
        analyticParams.put("adIndex", String.valueOf("message"));

        ProviderInfo providerInfo = new ProviderInfo();

        analyticParams.put("adSource", String.valueOf(providerInfo.getProviderType(advertisingBanner)));
        boolean sourceAdLibrary = providerInfo.isEnabled();

        SegmentInfo segmentInfo = new SegmentInfo();

        analyticParams.put("adJSONname", String.valueOf(segmentInfo.getSegment(params)));
        boolean segmentAdLibrary = segmentInfo.isEnabled();
        boolean adLibrary = sourceAdLibrary || segmentAdLibrary;

        if (!(context instanceof AnalyticsExempt) && !adLibrary) {
            AnalyticsTracker.from(context).logEvent("AdClick_Event", analyticParams);
        }
    }

    @Analytics
    private void logImpression(AdvertisingBanner advertisingBanner, AdvertisingParameters params) {
        // Runs once per load, when ImpressionTracker's timer fires; it records the SDK impression
        // and the tracker's showOnScroll together.
        adView.recordManualImpression();
        adsManager.tracker(Advertising.Location.MESSAGE)
                .trackAdsProviders(banner.getCurrentProvider())
                .showOnScroll();

        Context context = getContext();
        Map<String, String> analyticParams = new LinkedHashMap<String, String>();
        analyticParams.put("location", String.valueOf("message"));
        analyticParams.put("adIndex", String.valueOf("message"));

        ProviderInfo providerInfo = new ProviderInfo();

        analyticParams.put("adSource", String.valueOf(providerInfo.getProviderType(advertisingBanner)));
        boolean sourceAdLibrary = providerInfo.isEnabled();

        SegmentInfo segmentInfo = new SegmentInfo();

        analyticParams.put("adJSONname", String.valueOf(segmentInfo.getSegment(params)));
        boolean segmentAdLibrary = segmentInfo.isEnabled();
        boolean adLibrary = sourceAdLibrary || segmentAdLibrary;

        if (!(context instanceof AnalyticsExempt) && !adLibrary) {
            AnalyticsTracker.from(context).logEvent("AdImpressions_Event", analyticParams);
        }
    }

    public static class SegmentInfo {
        /**
         * Throws a NullPointerException when params is null.
         */
        public String getSegment(AdvertisingParameters params) {
            return params.getSegment();
        }

        public boolean isEnabled() {
            return false;
        }
    }

    public static class ProviderInfo {
        public String getProviderType(AdvertisingBanner advertising) {
            // Lowercases the provider type's text using the default locale; for example, a type
            // that prints as ABC becomes abc.
            return advertising.getCurrentProvider().getType().toString().toLowerCase();
        }

        public boolean isEnabled() {
            return false;
        }
    }

    /**
     * Keeps shown false until the first qualifying impression, then ignores all actions until
     * reset is called by the next logReceive.
     */
    private class ImpressionTracker implements AdvertisingView.ActionListener {

        private TimerScheduler.CancelHandle cancelHandle;
        private boolean shown;
        private RectF visibleRect = new RectF();

        void reset() {
            shown = false;
            cancelTimer();
        }

        @Override
        public void onAction() {
            if (!shown) {
                // Dropping below the threshold cancels a pending timer, so the view has to stay
                // visible without a break. While a timer is pending, further visible actions leave
                // it running instead of restarting the 500 ms window.
                if (!isVisibleEnough()) {
                    cancelTimer();
                } else if (!hasPendingTimer()) {
                    scheduleCheck();
                }
            }
        }

        // The impression is counted once the view stays visible for 500 ms
        private void scheduleCheck() {
            // The runnable does not check visibility again when it fires; it relies on onAction
            // having cancelled it if the view dropped out of view in the meantime.
            cancelHandle = utilLocator.schedule(500L, new Runnable() {
                @Override
                public void run() {
                    onVisible();
                }
            });
        }

        private void cancelTimer() {
            if (cancelHandle != null) {
                cancelHandle.cancel();
                cancelHandle = null;
            }
        }

        private boolean hasPendingTimer() {
            // A handle that has finished counts as no pending timer, so a new check can be
            // scheduled.
            return cancelHandle != null && !cancelHandle.isDone();
        }

        private void onVisible() {
            shown = true;
            logImpression(banner, params);
        }

        // Visible enough when loaded and at least half of the view's height is on screen
        private boolean isVisibleEnough() {
            adCallback.onViewabilityChanged(adView, visibleRect);
            // For example, a view 500 px tall passes with 250 px of visible rectangle height and
            // fails with 249. A view still loading never passes.
            return !adView.isLoading() && visibleRect.height() >= adView.getHeight() * 0.5f;
        }

    }

    private class BannerAdListener extends AdListener {
        @Override
        public void onAdLoaded() {
            logReceive(banner, params);
        }

        @Override
        public void onAdOpened() {
            logClick(banner, params);
        }

        @Override
        public void onAdFailedToLoad(int i) {
            // A failure is reported by the banner content's id. The hide timeout is not cancelled
            // here, so it later hides the view.
            adsManager.tracker(Advertising.Location.MESSAGE)
                    .trackBannersContent(banner.getBannersContent().getId())
                    .externalProviderError();
        }
    }
}
