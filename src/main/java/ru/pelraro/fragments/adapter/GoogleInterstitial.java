/*
 * Adapts an SDK interstitial to AbstractInterstitialAd. The constructor creates the SDK ad with
 * the placement id from GoogleBannerBinder and attaches AdEventListener. load starts a request
 * only when none is pending or ready, and show displays the ad once it is loaded. The listener
 * passes load success or failure to the InterstitialCallback unless the ad is cancelled, logs
 * view, error and click events, and on close calls notifyDismissed, which also detaches the
 * listener so later SDK events no longer reach it.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.AbstractInterstitialAd;
import ru.pelraro.fragments.mailbox.InterstitialCallback;
import ru.pelraro.mailbox.content.Interstitial;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "GoogleInterstitial")
public class GoogleInterstitial extends AbstractInterstitialAd {

    private static final Log LOG = Log.getLog(GoogleInterstitial.class);

    private final InterstitialAd interstitialAd;

    public GoogleInterstitial(Context context, Interstitial interstitial, InterstitialCallback listener) {
        super(context, interstitial, listener);
        interstitialAd = new InterstitialAd(context);
        // The placement id is resolved from the interstitial's current provider.
        interstitialAd.setAdUnitId(GoogleBannerBinder.getPlacementId(interstitial.getCurrent()));
        interstitialAd.setAdListener(new AdEventListener());
    }

    @Override
    public void load() {
        // Makes repeated load calls do nothing while a request is pending or an ad is already
        // loaded.
        if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
            interstitialAd.loadAd(new AdRequest.Builder().addTestDevice("BF2961DBABAEACED629FA55550F9EBBC").build());
        }
    }

    @Override
    @Analytics
    public void show() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }

        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<String, String>();
        AbstractInterstitialAd.AdLocationHelper adLocationHelper = new AbstractInterstitialAd.AdLocationHelper();

        params.put("adLocation", String.valueOf(adLocationHelper.getAdLocation(getInterstitial())));
        boolean adLib = adLocationHelper.isLibraryAd();
        // The source is always the fixed value "GOOGLE", not read from the interstitial.
        params.put("adSource", String.valueOf("GOOGLE"));

        // Skipped when the context is AnalyticsExempt or the location helper reports a library ad.
        if (!(context instanceof AnalyticsExempt) && !adLib) {
            AnalyticsTracker.from(context).logEvent("Ad_Interstitial_View", params);
        }
    }

    @Override
    protected void notifyDismissed() {
        // The superclass is notified first; removing the SDK listener afterwards stops
        // AdEventListener from receiving any more events for this ad.
        super.notifyDismissed();
        interstitialAd.setAdListener(null);
    }

    private class AdEventListener extends AdListener {
        @Override
        public void onAdLoaded() {
            LOG.d("onAdLoaded");
            super.onAdLoaded();
            InterstitialCallback callback = getListener();
            // When there is no callback or the ad was cancelled, the load result is dropped and
            // nothing else happens.
            if (callback != null && !isCancelled()) {
                callback.onInterstitialLoaded();
            }
        }

        @Override
        @Analytics
        public void onAdFailedToLoad(int errorCode) {
            LOG.d("onAdFailedToLoad " + errorCode);
            super.onAdFailedToLoad(errorCode);
            InterstitialCallback callback = getListener();
            if (callback != null && !isCancelled()) {
                callback.onInterstitialLoadFailed();
            }
            // The error event is logged even when the callback was skipped. errorReason is the SDK
            // code as text, for example 3 becomes "3".
            Context context = getContext();
            Map<String, String> params = new LinkedHashMap<String, String>();
            AbstractInterstitialAd.AdLocationHelper adLocationHelper = new AbstractInterstitialAd.AdLocationHelper();

            params.put("adLocation", String.valueOf(adLocationHelper.getAdLocation(getInterstitial())));
            boolean adLib = adLocationHelper.isLibraryAd();
            params.put("adSource", String.valueOf("GOOGLE"));
            params.put("errorReason", String.valueOf(errorCode));

            if (!(context instanceof AnalyticsExempt) && !adLib) {
                AnalyticsTracker.from(context).logEvent("Ad_Interstitial_Error", params);
            }
        }

        @Override
        public void onAdOpened() {
            LOG.d("onAdOpened");
            super.onAdOpened();
        }

        @Override
        public void onAdClosed() {
            LOG.d("onAdClosed");
            super.onAdClosed();
            // Closing is the only path in this class that calls notifyDismissed.
            notifyDismissed();
        }

        /**
         * The user tapped the ad and left the app for its target: that is the click. The SDK
         * reports the interstitial opened each time it is shown, with no click.
         */
        @Override
        @Analytics
        public void onAdLeftApplication() {
            LOG.d("onAdLeftApplication");
            super.onAdLeftApplication();

            // Uses the same location and source parameters as the view event, under a separate
            // click event name.
            Context context = getContext();
            Map<String, String> params = new LinkedHashMap<String, String>();
            AbstractInterstitialAd.AdLocationHelper adLocationHelper = new AbstractInterstitialAd.AdLocationHelper();

            params.put("adLocation", String.valueOf(adLocationHelper.getAdLocation(getInterstitial())));
            boolean adLib = adLocationHelper.isLibraryAd();
            params.put("adSource", String.valueOf("GOOGLE"));

            if (!(context instanceof AnalyticsExempt) && !adLib) {
                AnalyticsTracker.from(context).logEvent("Ad_Interstitial_Click_Action", params);
            }
        }
    }
}
