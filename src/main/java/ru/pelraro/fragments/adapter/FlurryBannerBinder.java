/*
 * Shows a native ad from the Flurry SDK in a banner holder and retries a failed fetch up to three
 * times. A bind either shows a ready ad, shows the loading state and reports an error when no
 * request is allowed or the timeout has passed, or starts a load through showFallback. loadAd
 * builds a fresh FlurryAdNative with the listener and fetches it. The SDK answers through
 * ListenerAdapter, which holds the binder weakly and forwards to onAdFetched or onError. A fetched
 * ad registers view factories and a native binder and updates the bound holder. Each error is
 * counted and either retried or passed to the callback as a failure.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdNative;
import com.flurry.android.ads.FlurryAdNativeAsset;
import com.flurry.android.ads.FlurryAdNativeListener;
import com.flurry.android.ads.FlurryAdTargeting;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.adapter.ImageBinder;
import ru.pelraro.fragments.adapter.ViewBuilder;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "FlurryBannerBinder")
public class FlurryBannerBinder extends ExternalProviderBannerBinder {
    private final static Log LOG = Log.getLog(FlurryBannerBinder.class);

    /**
     * Once onError sets it, canRequestAd stays false for this binder, so later binds and resumes
     * start no request. Retries from retryOrFallback call loadAd directly and are not stopped by
     * it.
     */
    private FlurryAdErrorType lastError;
    /**
     * Pre-incremented in retryOrFallback: errors one to three trigger a retry, and the fourth
     * gives up.
     */
    private int errorCount;
    // created before the listener field is initialized, so this first ad gets a null listener
    private FlurryAdNative nativeAd = createNativeAd();
    private final ListenerAdapter listener = new ListenerAdapter(this);


    protected FlurryBannerBinder(Context context, AdvertisingBanner advertisingBanner,
                                 Advertising.Location location,
                                 BannerCallback callback) {
        super(context, advertisingBanner, location, callback);
    }

    /**
     * When the default shared preferences hold true for the flag read here, targeting switches the
     * ad to test ads. The placement id comes from getPlacementId.
     */
    private FlurryAdNative createNativeAd() {
        FlurryAdNative nativeAd = new FlurryAdNative(getContext(), getPlacementId());
        nativeAd.setListener(listener);
        if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("use_usa_location_secret_key", false)) {
            FlurryAdTargeting adTargeting = new FlurryAdTargeting();
            adTargeting.setEnableTestAds(true);
            nativeAd.setTargeting(adTargeting);
        }
        return nativeAd;
    }

    /**
     * Three cases: a ready ad is shown at once; no new request is allowed (an earlier error) or
     * the timeout has passed, so the loading state stays and a bind error is reported; otherwise a
     * load starts with the timeout.
     */
    @Override
    protected void onBind() {
        super.onBind();
        if (isAdReady()) {
            onAdReceived();
        } else if (!canRequestAd() || isTimedOut()) {
            bindFallback();
            reportBindError("loading");
        } else {
            showFallback();
        }
    }

    /**
     * After a timeout, even a received ad is not shown and the holder stays in its loading state.
     * The "ok" analytics event is sent whether or not a holder is bound.
     */
    @Analytics
    private void onAdReceived() {
        if (getView() != null) {
            if (!isTimedOut()) {
                LOG.d("onLoadComplete");
                attachTo(getView().rootLayout);
                getView().showContent();
                // The timeout is cancelled only after the content is visible, so it cannot fire on
                // a shown ad.
                stopTimeout();
                getView().installButton.setEnabled(isVisible());
                getView().itemBase.setEnabled(isVisible());
            } else {
                bindFallback();
            }
        }
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("status", String.valueOf("ok"));
        params.put("position", String.valueOf(getPosition()));
        params.put("mediation", String.valueOf(getMediationPosition()));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).trackEvent("Ad_Flu_Receive_Event", params);
        }
    }

    /**
     * Requires a bound holder, since getView is dereferenced. onBind and onAdReceived call it only
     * while a holder is bound.
     */
    private void bindFallback() {
        clearViews();
        attachTo(getView().rootLayout);
        getView().showLoading();
    }

    /**
     * register returns the registry, which allows the chain. The avatar holder's image URL comes
     * from the "secHqImage" asset and is null when the ad lacks it.
     */
    private void bindViews() {
        String icUrl = getAssetValue(nativeAd, "secHqImage");
        getViewFactories()
                .register(BannersAdapter.BannerViewHolder.class,
                        ViewBuilder.create(getBanner(), getContext())
                                .withButtonBackground(getButtonBackground()).withItemBackground(getItemBackground()))
                .register(BannersAdapter.AvatarBannerViewHolder.class,
                        ImageBinder.create(getBanner()).setImageUrl(icUrl));
    }

    private void bindNativeBinder() {
        getBinders().register(BannersAdapter.BannerViewHolder.class, NativeAdBinder.create(nativeAd));
    }

    /**
     * Returns null when the ad has no asset under the key.
     */
    private static String getAssetValue(FlurryAdNative nativeAd, String key) {
        FlurryAdNativeAsset mNativeAdAsset = nativeAd.getAsset(key);
        return mNativeAdAsset == null ? null : mNativeAdAsset.getValue();
    }

    /**
     * Tracking is removed from the current ad before the base class drops the holder.
     */
    @Override
    protected void unbind() {
        LOG.d("destroy mNativeAd");
        nativeAd.removeTrackingView();
        super.unbind();
    }

    /**
     * When an ad is already ready, no fetch starts, but the request event is still sent. Each
     * fetch uses a new FlurryAdNative, and because the listener field is set by now, that ad does
     * get the listener.
     */
    @Analytics
    @Override
    protected void loadAd() {
        if (!isAdReady()) {
            nativeAd = createNativeAd();
            nativeAd.fetchAd();
        }
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("position", String.valueOf(getPosition()));
        params.put("mediation", String.valueOf(getMediationPosition()));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).trackEvent("Ad_Flu_Request_Event", params);
        }
    }

    @Override
    void onResumeLoad() {
        if (canRequestAd() && !isAdReady()) {
            requestAd();
        }
    }

    @Override
    protected boolean isAdReady() {
        return nativeAd.isReady();
    }

    /**
     * False when an ad is ready or any error has been seen.
     */
    protected boolean canRequestAd() {
        return !isAdReady() && lastError == null;
    }

    /**
     * Continues only when the held ad reports ready. It then adopts adObject and registers the
     * factories and native binder before onAdReceived updates the bound holder.
     */
    public void onAdFetched(FlurryAdNative adObject) {
        LOG.d("onFetched");
        if (isAdReady()) {
            nativeAd = adObject;
            bindViews();
            bindNativeBinder();
            onAdReceived();
        }
    }

    public void onShowFullscreen(FlurryAdNative adNative) {
        LOG.d("onShowFullscreen");
    }

    public void onCloseFullscreen(FlurryAdNative adNative) {
        LOG.d("onCloseFullscreen");
    }

    public void onAppExit(FlurryAdNative adNative) {
        LOG.d("onAppExit");
    }

    public void onClicked(FlurryAdNative adNative) {
        LOG.d("onClicked");
    }

    public void onImpressionLogged(FlurryAdNative adNative) {
        LOG.d("onImpressionLogged");
    }

    public void onExpanded(FlurryAdNative adNative) {
        LOG.d("onExpanded");
    }

    public void onCollapsed(FlurryAdNative adNative) {
        LOG.d("onCollapsed");
    }

    /**
     * Uses the same event name as the success report in onAdReceived; the status "error" and
     * error_msg tell them apart.
     */
    @Analytics
    private void reportErrorEvent(FlurryAdErrorType type) {
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("status", String.valueOf("error"));
        params.put("position", String.valueOf(getPosition()));
        params.put("mediation", String.valueOf(getMediationPosition()));
        params.put("error_msg", String.valueOf(type));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).trackEvent("Ad_Flu_Receive_Event", params);
        }
    }

    /**
     * Reports and stores the error before retryOrFallback, so canRequestAd is already false when
     * the retry decision is made.
     */
    public void onError(FlurryAdNative adNative, FlurryAdErrorType type, int errorCode) {
        LOG.d("onError type : " + type + " i = " + errorCode);
        reportErrorEvent(type);
        lastError = type;
        retryOrFallback();
    }

    /**
     * With errorCount starting at 0: the first error makes it 1, which is below 4, so it retries,
     * and so do the second and third. The fourth makes 4 and goes to the callback. A ready ad
     * never retries. After a timeout the callback is not called here, and here it is not dropped.
     */
    private void retryOrFallback() {
        if (!isAdReady() && ++errorCount < 4) {
            loadAd();
        } else {
            BannerCallback callback = getCallback();
            if (callback != null && !isTimedOut()) {
                callback.onBannerFailed();
            }
        }
    }

    /**
     * A null or empty provider placement id falls back to the built-in id.
     */
    private String getPlacementId() {
        String placementId = getBanner().getCurrentProvider().getPlacementId();
        if (TextUtils.isEmpty(placementId)) {
            placementId = "Android - myMail Message List Ad #1";
        }
        return placementId;
    }

    /**
     * The weak reference keeps the SDK's hold on the listener from keeping the binder alive. Once
     * the binder is collected, events are dropped.
     */
    private static final class ListenerAdapter implements FlurryAdNativeListener {

        private final WeakReference<FlurryBannerBinder> bannerRef;

        private ListenerAdapter(FlurryBannerBinder banner) {
            this.bannerRef = new WeakReference<FlurryBannerBinder>(banner);
        }

        @Override
        public void onFetched(FlurryAdNative adNative) {
            FlurryBannerBinder banner = bannerRef.get();
            if (banner != null) {
                banner.onAdFetched(adNative);
            }
        }

        @Override
        public void onShowFullscreen(FlurryAdNative adNative) {
            FlurryBannerBinder banner = bannerRef.get();
            if (banner != null) {
                banner.onShowFullscreen(adNative);
            }
        }

        @Override
        public void onCloseFullscreen(FlurryAdNative adNative) {
            FlurryBannerBinder banner = bannerRef.get();
            if (banner != null) {
                banner.onCloseFullscreen(adNative);
            }
        }

        @Override
        public void onAppExit(FlurryAdNative adNative) {
            FlurryBannerBinder banner = bannerRef.get();
            if (banner != null) {
                banner.onAppExit(adNative);
            }
        }

        @Override
        public void onClicked(FlurryAdNative adNative) {
            FlurryBannerBinder banner = bannerRef.get();
            if (banner != null) {
                banner.onClicked(adNative);
            }
        }

        @Override
        public void onImpressionLogged(FlurryAdNative adNative) {
            FlurryBannerBinder banner = bannerRef.get();
            if (banner != null) {
                banner.onImpressionLogged(adNative);
            }
        }

        @Override
        public void onExpanded(FlurryAdNative adNative) {
            FlurryBannerBinder banner = bannerRef.get();
            if (banner != null) {
                banner.onExpanded(adNative);
            }
        }

        @Override
        public void onCollapsed(FlurryAdNative adNative) {
            FlurryBannerBinder banner = bannerRef.get();
            if (banner != null) {
                banner.onCollapsed(adNative);
            }
        }

        @Override
        public void onError(FlurryAdNative adNative, FlurryAdErrorType type, int errorCode) {
            FlurryBannerBinder banner = bannerRef.get();
            if (banner != null) {
                banner.onError(adNative, type, errorCode);
            }
        }
    }

    /**
     * Builds a debug string of asset values. Missing assets appear as "null", because
     * StringBuilder appends a null String that way.
     */
    @Override
    public String describe() {
        final StringBuilder sb = new StringBuilder("mNativeAd{");
        sb.append("headline=").append(getAssetValue(nativeAd, "headline"));
        sb.append(", summary=").append(getAssetValue(nativeAd, "summary"));
        sb.append(", source=").append(getAssetValue(nativeAd, "source"));
        sb.append(", secHqBrandingLogo=").append(getAssetValue(nativeAd, "secHqBrandingLogo"));
        sb.append(", secHqImage=").append(getAssetValue(nativeAd, "secHqImage"));
        sb.append(", videoUrl=").append(getAssetValue(nativeAd, "videoUrl"));
        sb.append(", callToAction=").append(getAssetValue(nativeAd, "callToAction"));
        sb.append(", secHqImage=").append(getAssetValue(nativeAd, "secHqImage"));
        sb.append(", secImage=").append(getAssetValue(nativeAd, "secImage"));
        sb.append(", secOrigImg=").append(getAssetValue(nativeAd, "secOrigImg"));
        sb.append(", secBrandingLogo=").append(getAssetValue(nativeAd, "secBrandingLogo"));
        sb.append(", secHqBrandingLogo=").append(getAssetValue(nativeAd, "secHqBrandingLogo"));
        sb.append(", downArrowImage=").append(getAssetValue(nativeAd, "downArrowImage"));
        sb.append(", upArrowImage=").append(getAssetValue(nativeAd, "upArrowImage"));
        sb.append('}');
        return sb.toString();
    }
}
