/*
 * Wraps an SDK FlurryAdInterstitial and listens to it, mapping its callbacks onto
 * InterstitialCallback events and analytics events. The base class receives the application
 * context while the activity is held only weakly, and createAd builds a fresh ad for that activity
 * in the constructor and on each fetch retry. load() fetches and show() displays only once the ad
 * reports ready. Fetch errors are retried with a new ad up to a fixed limit while the activity is
 * alive; other errors, or running out of retries, report failure. View, click and error events are
 * sent with source "FLURRY" unless the context is AnalyticsExempt.
 */
package ru.pelraro.fragments;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdInterstitial;
import com.flurry.android.ads.FlurryAdInterstitialListener;
import com.flurry.android.ads.FlurryAdTargeting;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.mailbox.InterstitialCallback;
import ru.pelraro.mailbox.content.Interstitial;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "FlurryInterstitial")
public class FlurryInterstitial extends AbstractInterstitialAd
        implements FlurryAdInterstitialListener {

    private static final Log LOG = Log.getLog(FlurryInterstitial.class);

    /**
     * Weak so this wrapper does not keep the activity alive; a cleared reference stops fetch
     * retries.
     */
    private final WeakReference<FragmentActivity> activityRef;
    /**
     * Counts fetch errors over the wrapper's whole life and is never reset, so a later load gets
     * only the retries left over.
     */
    private int retryCount;
    /**
     * Not final because fetch retries replace it with a new ad and onFetched replaces it with the
     * ad the SDK delivers.
     */
    private FlurryAdInterstitial flurryAd;

    public FlurryInterstitial(FragmentActivity activity, Interstitial interstitial, @Nullable InterstitialCallback callback ) {
        super(activity.getApplicationContext(), interstitial,  callback);
        activityRef = new WeakReference<>(activity);
        flurryAd = createAd();
    }

    private FlurryAdInterstitial createAd() {
        FragmentActivity activity = activityRef.get();
        if (activity == null) {
            activity = new FragmentActivity();
        }

        // The placement comes from getPlacement, which falls back to a fixed name when the
        // provider's id is empty.
        FlurryAdInterstitial ad = new FlurryAdInterstitial(activity, getPlacement());
        ad.setListener(this);

        // test ads are requested when the debug preference is set
        if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("use_usa_location_secret_key", false)) {
            FlurryAdTargeting targeting = new FlurryAdTargeting();
            targeting.setEnableTestAds(true);
            ad.setTargeting(targeting);
        }
        return ad;
    }

    @Override
    public void load() {
        LOG.d("load");
        flurryAd.fetchAd();
    }

    @Override
    public void show() {
        // When the ad is not ready, show() does nothing and no callback fires, so callers should
        // wait for onInterstitialLoaded.
        if (isAdReady()) {
            flurryAd.displayAd();
        }
    }

    private boolean isAdReady() {
        return flurryAd.isReady();
    }

    @Override
    public void onFetched(FlurryAdInterstitial ad) {
        LOG.d("onFetched");
        // Adopts the ad passed in so that show() checks readiness on the one actually fetched.
        flurryAd = ad;
        InterstitialCallback callback = getListener();
        if (callback != null && !isCancelled()) {
            callback.onInterstitialLoaded();
        }
    }

    @Override
    public void onRendered(FlurryAdInterstitial ad) {
        LOG.d("onRendered");
    }

    @Analytics
    @Override
    public void onDisplay(FlurryAdInterstitial ad) {
        LOG.d("onDisplay");
        Map<String, String> parameters = new LinkedHashMap<>();

        AdLocationHelper helper = new AdLocationHelper();
        // Same parameter layout as the other analytics events, with adSource fixed to "FLURRY".
        parameters.put("adLocation", String.valueOf(helper.getAdLocation(getInterstitial())));
        parameters.put("adSource", String.valueOf("FLURRY"));

        String metricsEvent = "Ad_Interstitial_View";

        Context context = getContext();
        if (!(context instanceof AnalyticsExempt) && !helper.isLibraryAd()) {
            AnalyticsTracker.from(context).sendEvent(metricsEvent, parameters);
        }
    }

    @Override
    public void onClose(FlurryAdInterstitial ad) {
        LOG.d("onClose");
        InterstitialCallback callback = getListener();
        if (callback != null && !isCancelled()) {
            callback.onInterstitialClosed();
            flurryAd.destroy();
        }
    }

    @Override
    public void onAppExit(FlurryAdInterstitial ad) {
        LOG.d("onAppExit");
    }

    @Analytics
    @Override
    public void onClicked(FlurryAdInterstitial ad) {
        LOG.d("onClicked");
        InterstitialCallback callback = getListener();
        if (callback != null && !isCancelled()) {
            // A click is reported to the callback as a close, the same mapping the Facebook
            // wrapper uses.
            callback.onInterstitialClosed();
        }
        Map<String, String> parameters = new LinkedHashMap<>();

        AdLocationHelper helper = new AdLocationHelper();
        parameters.put("adLocation", String.valueOf(helper.getAdLocation(getInterstitial())));
        parameters.put("adSource", String.valueOf("FLURRY"));

        String metricsEvent = "Ad_Interstitial_Click_Action";

        Context context = getContext();
        if (!(context instanceof AnalyticsExempt) && !helper.isLibraryAd()) {
            AnalyticsTracker.from(context).sendEvent(metricsEvent, parameters);
        }
    }

    @Override
    public void onVideoCompleted(FlurryAdInterstitial ad) {
        LOG.d("onVideoCompleted");
    }

    @Analytics
    @Override
    public void onError(FlurryAdInterstitial ad, FlurryAdErrorType adError, int errorCode) {
        LOG.d("onError : " + adError + " i = " + errorCode);
        LOG.d("onError mRetryCount : " + retryCount);
        if (adError == FlurryAdErrorType.FETCH) {
            final int adRequestRetryCount = 10;
            // With a limit of 10 and pre-increment, the first nine fetch errors (retryCount 1 to
            // 9) each build a new ad and fetch again, and the tenth (retryCount 10) reports
            // failure; a cleared activity reference reports failure at once.
            if (++retryCount < adRequestRetryCount && activityRef.get() != null) {
                flurryAd = createAd();
                flurryAd.fetchAd();
            } else {
                callOnError();
            }
        } else {
            callOnError();
        }

        // The error event is sent for every error, including those that trigger a retry, so one
        // load can log up to ten error events.
        Map<String, String> parameters = new LinkedHashMap<>();

        AdLocationHelper helper = new AdLocationHelper();
        parameters.put("adLocation", String.valueOf(helper.getAdLocation(getInterstitial())));
        parameters.put("adSource", String.valueOf("FLURRY"));
        parameters.put("errorReason", String.valueOf(adError));

        String metricsEvent = "Ad_Interstitial_Error";

        Context context = getContext();
        if (!(context instanceof AnalyticsExempt) && !helper.isLibraryAd()) {
            AnalyticsTracker.from(context).sendEvent(metricsEvent, parameters);
        }

    }

    /**
     * Shared failure path; after cancel or with no callback the failure goes unreported.
     */
    private void callOnError() {
        InterstitialCallback callback = getListener();
        if (callback != null && !isCancelled()) {
            callback.onInterstitialFailed();
        }
    }

    private String getPlacement() {
        String placementId = getInterstitial().getCurrent().getPlacementId();
        // TextUtils.isEmpty treats null and "" alike, so either one selects the fixed fallback
        // placement.
        return TextUtils.isEmpty(placementId)? "Android - myMail App Start" :  placementId;
    }

}
