/*
 * Wraps an SDK InterstitialAd and serves as its listener, turning SDK callbacks into
 * InterstitialCallback events and analytics events. The constructor creates the ad with a
 * placement id resolved from the interstitial's current provider and registers this object; load()
 * then chooses a bid-based request when the provider carries a bid. Loaded and failed events reach
 * the callback only while not cancelled, and dismiss and click both go through notifyDismissed.
 * View, click and error events are sent with location and source "FACEBOOK" unless the context is
 * AnalyticsExempt.
 */
package ru.pelraro.fragments;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.adapter.FacebookBannerBinder;
import ru.pelraro.fragments.mailbox.InterstitialCallback;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.Interstitial;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "FacebookInterstitial")
public class FacebookInterstitial extends AbstractInterstitialAd implements InterstitialAdListener {

    private static final Log LOG = Log.getLog(FacebookInterstitial.class);

    /**
     * Created once per wrapper and never replaced; cancel() detaches this object as its listener.
     */
    private final InterstitialAd facebookAd;

    public FacebookInterstitial(Context context, Interstitial interstitial, @Nullable InterstitialCallback callback) {
        super(context, interstitial, callback);
        facebookAd = new InterstitialAd(context, FacebookBannerBinder.resolvePlacementId(context, interstitial.getCurrent()));
        facebookAd.setAdListener(this);
    }

    @Override
    public void load() {
        LOG.d("start load");
        AdsProvider adsProvider = getInterstitial().getCurrent();
        // Only a non-empty bid takes the bid path; a null provider or an empty bid uses the other
        // branch.
        if (adsProvider != null && !TextUtils.isEmpty(adsProvider.getBid())) {
            facebookAd.loadAdFromBid(adsProvider.getBid());
        } else {
            facebookAd.b();
        }

    }

    @Override
    public void show() {
        LOG.d("show");
        facebookAd.d();
    }

    @Override
    public void cancel() {
        LOG.d("cancel");
        // The flag is checked before super.cancel() sets it, so the SDK ad is freed and the
        // listener detached on the first cancel only.
        if (!isCancelled()) {
            facebookAd.a();
            facebookAd.setAdListener((InterstitialAdListener) null);
        }

        super.cancel();
    }

    @Analytics
    @Override
    public void onInterstitialDisplayed(Ad ad) {
        LOG.d("onInterstitialDisplayed");
        // LinkedHashMap keeps the parameters in insertion order: adLocation, then adSource.
        Map<String, String> parameters = new LinkedHashMap<>();
        AdLocationHelper helper = new AdLocationHelper();
        parameters.put("adLocation", String.valueOf(helper.getAdLocation(getInterstitial())));
        parameters.put("adSource", String.valueOf("FACEBOOK"));

        String metricsEvent = "Ad_Interstitial_View";

        Context context = getContext();
        // Analytics is skipped only when the context implements AnalyticsExempt, since isLibraryAd
        // is always false.
        if (!(context instanceof AnalyticsExempt) && !helper.isLibraryAd()) {
            AnalyticsTracker.from(context).sendEvent(metricsEvent, parameters);
        }
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        LOG.d("onInterstitialDismissed");
        // Goes through the base guard, so a dismiss after cancel reaches no callback.
        notifyDismissed();
    }

    @Analytics
    @Override
    public void onError(Ad ad, AdError error) {
        LOG.d("onError : " + ad + " AdError : " + error.b() + " code : " + error.a());
        // The callback hears of the failure before analytics, and the error event is sent even
        // after cancel.
        InterstitialCallback listener = getListener();
        if (listener != null && !isCancelled()) {
            listener.onInterstitialFailed();
        }
        Map<String, String> parameters = new LinkedHashMap<>();

        AdLocationHelper helper = new AdLocationHelper();
        parameters.put("adLocation", String.valueOf(helper.getAdLocation(getInterstitial())));
        parameters.put("adSource", String.valueOf("FACEBOOK"));
        // errorReason is the same value the log line above prints as AdError.
        parameters.put("errorReason", String.valueOf(error.b()));

        String metricsEvent = "Ad_Interstitial_Error";

        Context context = getContext();
        if (!(context instanceof AnalyticsExempt) && !helper.isLibraryAd()) {
            AnalyticsTracker.from(context).sendEvent(metricsEvent, parameters);
        }

    }

    @Override
    public void onAdLoaded(Ad ad) {
        LOG.d("onAdLoaded");
        InterstitialCallback listener = getListener();
        // A load that finishes after cancel is dropped, so the caller never shows a cancelled ad.
        if (listener != null && !isCancelled()) {
            listener.onInterstitialLoaded();
        }
    }

    @Analytics
    @Override
    public void onAdClicked(Ad ad) {
        LOG.d("onAdClicked");
        ad.a();
        // A click is reported to the callback as a close; no separate click event exists on
        // InterstitialCallback here.
        notifyDismissed();

        Map<String, String> parameters = new LinkedHashMap<>();
        AdLocationHelper helper = new AdLocationHelper();
        parameters.put("adLocation", String.valueOf(helper.getAdLocation(getInterstitial())));
        parameters.put("adSource", String.valueOf("FACEBOOK"));
        String metricsEvent = "Ad_Interstitial_Click_Action";

        Context context = getContext();
        if (!(context instanceof AnalyticsExempt) && !helper.isLibraryAd()) {
            AnalyticsTracker.from(context).sendEvent(metricsEvent, parameters);
        }
    }

    @Override
    public void a(Ad ad) {
        LOG.d("onLoggingImpression");
    }
}
