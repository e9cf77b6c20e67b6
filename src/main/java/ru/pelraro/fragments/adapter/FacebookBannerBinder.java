/*
 * Shows a Facebook native ad in a banner row. loadAd creates the NativeAd, attaches a listener
 * that holds this binder only weakly, and starts loading, with the provider's bid if it has one.
 * When the SDK reports a load, onNativeAdLoaded registers view builders and content binders for
 * each holder type, attaches the ad to the row and signals that content is ready. On an error,
 * bind(AdError) stores the first error and reports it. onBind chooses between the fallback, the
 * loaded ad and the stored error, depending on which state has been reached. Each request and each
 * result is also tracked as an analytics event unless the context is AnalyticsExempt.
 */
package ru.pelraro.fragments.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.facebook.ads.NativeAd;
import com.my.mail.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.AdsCampaignHelper;
import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.adapter.BannersAdapter.AvatarBannerViewHolder;
import ru.pelraro.fragments.adapter.BannersAdapter.BannerViewHolder;
import ru.pelraro.fragments.adapter.BannersAdapter.BaseBigBannerViewHolder;
import ru.pelraro.fragments.adapter.BannersAdapter.FacebookBigBannerViewHolder;
import ru.pelraro.fragments.adapter.BannersAdapter.LabelBannerViewHolder;
import ru.pelraro.fragments.adapter.builders.BigBannerViewBuilder;
import ru.pelraro.fragments.adapter.builders.FacebookBigBannerViewBuilder;
import ru.pelraro.fragments.adapter.ImageBinder;
import ru.pelraro.fragments.adapter.builders.LabelViewBuilder;
import ru.pelraro.fragments.adapter.ViewBuilder;
import ru.pelraro.fragments.adapter.ViewRegistry;
import ru.pelraro.mailapp.chrometabs.CustomTabsLauncher;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.util.AppInstallChecker;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;

@LogConfig(logLevel = Level.D, logTag = "FacebookBannerBinder")
public class FacebookBannerBinder extends ExternalProviderBannerBinder {

    private static final Log log = Log.getLog(FacebookBannerBinder.class);

    /**
     * Null until loadAd runs. onBind, isAdReady and onResumeLoad read null as "never requested".
     */
    private NativeAd nativeAd;
    /**
     * Held weakly so the binder does not keep the activity alive. The click listener falls back to
     * the binder's context once this reference is cleared.
     */
    private final WeakReference<Activity> activityRef;
    /**
     * Holds only the first error reported. Its presence also switches the AdChoices title back to
     * the superclass one.
     */
    private com.facebook.ads.AdError adError;
    /**
     * Created once and reused for every request. It reaches this binder only through a weak
     * reference.
     */
    private final WeakAdListener adListener;
    /**
     * Consulted by canShow only when the configuration asks for the app-installed check.
     */
    private final AppInstallChecker featureChecker;

    public FacebookBannerBinder(Context context, @Nullable Activity activity, AdvertisingBanner banner, Advertising.Location location, BannerCallback listener) {
        super(context, banner, location, listener);
        activityRef = new WeakReference<Activity>(activity);
        featureChecker = Locator.from(context).locate(AppInstallChecker.class);
        adListener = new WeakAdListener(this);
    }

    @Override
    protected void onBind() {
        super.onBind();
        // The order of checks matters. With no ad requested, the fallback is shown. A loaded ad is
        // bound only before the timeout. Otherwise a stored error is reported again. A request
        // still in flight matches none of the three branches and leaves the row as super.onBind
        // left it.
        if (isNativeAdNull()) {
            showFallback();
        } else if (isAdLoaded() && !isTimedOut()) {
            bindAdView();
        } else if (hasAdError()) {
            bind(adError);
        }
    }

    private boolean hasAdError() {
        return adError != null;
    }

    /**
     * Dereferences nativeAd without a check, so callers test for null first, as onDetach and
     * isAdReady do.
     */
    boolean isAdLoaded() {
        return nativeAd.c();
    }

    private boolean isNativeAdNull() {
        return nativeAd == null;
    }

    @Analytics
    private void trackLoadError(com.facebook.ads.AdError error) {
        final Context context = getContext();
        final Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("status", String.valueOf("error"));
        parameters.put("position", String.valueOf(getPosition()));
        parameters.put("mediation", String.valueOf(getMediationPosition()));
        parameters.put("error_msg", String.valueOf(error.b()));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).trackEvent("Ad_Fb_Receive_Event", parameters);
        }
    }

    /**
     * Reached from the SDK listener and again from onBind. Every call tracks the error event and
     * reports a loading bind error. Only the first call stores the error and reports an external
     * provider error, so a repeat from onBind is not counted twice by the ads tracker.
     */
    public void bind(com.facebook.ads.AdError error) {
        trackLoadError(error);
        if (adError == null) {
            log.d("onError" + (error == null ? "" : ", errorCode = " + error.a()));
            adError = error;
            reportExternalProviderError();
            log.d("Ad error value: " + nativeAd);
        }
        log.d("getPlacementId: " + getPlacementId());
        reportBindError(error != null ? "loading" + error.b() : "loading");
    }

    private void reportExternalProviderError() {
        ((MailApplication) getContext().getApplicationContext()).getDataManager()
                .getAdsManager()
                .tracker(getLocation())
                .trackBannersContent(getBanner().getBannersContent().getId())
                .externalProviderError();

    }

    @Analytics
    public void onNativeAdLoaded() {
        log.d("onAdLoaded");
        bindAdItems();
        registerAdapterBindings();
        bindAdView();
        notifyContentReady();
        final Context context = getContext();
        final Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("status", String.valueOf("ok"));
        parameters.put("position", String.valueOf(getPosition()));
        parameters.put("mediation", String.valueOf(getMediationPosition()));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).trackEvent("Ad_Fb_Receive_Event", parameters);
        }
    }

    private void bindAdView() {
        // Does nothing when no row is attached or the timeout has passed. The install button and
        // item are enabled only while the banner is visible, and the view event lists any missing
        // ad fields.
        if (getView() != null && !isTimedOut()) {
            attachTo(getView().rootLayout);
            getView().showContent();
            stopTimeout();
            log.d("Subject : " + nativeAd.f());
            log.d("Snippet : " + nativeAd.h());
            getView().installButton.setEnabled(isVisible());
            getView().itemBase.setEnabled(isVisible());
            log.d("mNativeAd.getAdChoicesLinkUrl() = " + nativeAd.m());
            reportViewEvent(getView(), "Facebook", buildAdDescription(), getPlacementId());
        }
    }

    /**
     * Registers one view factory per holder type. iconUrl stays null whenever the image object is
     * null.
     */
    private void bindAdItems() {
        NativeAd.Image adIcon = nativeAd.d();
        final String iconUrl = adIcon != null ? adIcon.a() : null;
        // The label is VISIBLE only for a non-null provider whose ad label is highlighted, and
        // GONE otherwise.
        int labelVisibility = getProvider() != null && getProvider().isAdLabelHighlighted() ? View.VISIBLE : View.GONE;
        final ViewRegistry viewFactories = getViewFactories();
        final ViewBuilder builder = ViewBuilder.create(getBanner(), getContext()).setItemBackground(getItemBackground()).setButtonBackground(getButtonBackground());
        viewFactories.register(BannerViewHolder.class, builder.setLabelVisibility(labelVisibility))
                .register(LabelBannerViewHolder.class, LabelViewBuilder.create(getBanner()))
                .register(AvatarBannerViewHolder.class, ImageBinder.create(getBanner()).setImageUrl(iconUrl))
                .register(BaseBigBannerViewHolder.class, BigBannerViewBuilder.create(getBanner(), getContext()))
                .register(FacebookBigBannerViewHolder.class, FacebookBigBannerViewBuilder.create(getBanner(), getContext()));
    }

    private void registerAdapterBindings() {
        // One ChromeTabsClickListener instance serves both the AdChoices label and the big-banner
        // binder, so both open the same custom tab.
        ChromeTabsClickListener clickListener = new ChromeTabsClickListener();
        getBinders().register(LabelBannerViewHolder.class, AdChoicesBinder.create().setTitle(getTitleResId()).setOnClickListener(clickListener))
                .register(BannerViewHolder.class, FacebookBannerContentBinder.create(nativeAd))
                .register(AvatarBannerViewHolder.class, FacebookAvatarBinder.create(nativeAd))
                .register(FacebookBigBannerViewHolder.class, FacebookBigBannerContentBinder.create(nativeAd).setBanner(getBanner()).setOnClickListener(clickListener));
    }

    /**
     * Collects the names of the fields that checkMissing flags and joins them with commas. A null
     * image object is reported as adIcon instead of checking its URL. For example, if only body
     * and btnTitle are flagged, the result is "body,btnTitle".
     */
    private String buildAdDescription() {
        final List<String> keys = new ArrayList<String>();
        checkMissing(keys, nativeAd.f(), "title");
        checkMissing(keys, nativeAd.h(), "body");
        checkMissing(keys, nativeAd.i(), "btnTitle");
        if (nativeAd.d() == null) {
            keys.add("adIcon");
        } else {
            checkMissing(keys, nativeAd.d().a(), "iconUrl");
        }
        checkMissing(keys, nativeAd.m(), "choicesLinkUrl");
        return TextUtils.join(",", keys);
    }

    @Override
    protected int getTitleResId() {
        // The superclass title is used once an error has been stored, and the Facebook AdChoices
        // string otherwise.
        return hasAdError() ? super.getTitleResId() : R.string.fb_ad_choice;
    }

    private void handleAdClick() {
        // Runs when WeakAdListener forwards a click, and refreshes the row's holder.
        log.d("onAdClicked");
        getView().notifyHolder();
    }

    @Override
    public void onDetach() {
        // Only an ad that exists and has loaded is handed the item view on detach.
        if (nativeAd != null && isAdLoaded()) {
            nativeAd.a(getView().itemBase);
        }
    }

    @Override
    protected void unbind() {
        // nativeAd is not cleared after unbinding, so isAdReady and onResumeLoad still see the
        // earlier request.
        if (nativeAd != null) {
            nativeAd.p();
        }
        super.unbind();
    }

    @Override
    protected String describe() {
        // Builds multi-line text with one "name: value" pair per line, starting with the placement
        // id.
        return "placementId: " + getPlacementId() +
                "\ntitle: " + nativeAd.f() +
                "\nbody: " + nativeAd.h() +
                "\nbtnTitle: " + nativeAd.i() +
                "\niconUrl: " + nativeAd.d().a() +
                "\nchoicesLinkUrl: " + nativeAd.m() +
                "\nid: " + nativeAd.k() +
                "\nsubtitle: " + nativeAd.g() +
                "\nsocialContext: " + nativeAd.j();
    }

    @Override
    @Analytics
    protected void loadAd() {
        // A fresh NativeAd replaces any earlier one, and the listener is attached before loading
        // starts. A non-empty provider bid is passed to a(); otherwise b() is called. A request
        // event with the position and mediation position follows.
        nativeAd = new NativeAd(getContext(), getPlacementId());
        nativeAd.a(adListener);
        AdsProvider provider = getProvider();
        if (provider != null && !TextUtils.isEmpty(provider.getBid())) {
            nativeAd.a(provider.getBid());
        } else {
            nativeAd.b();
        }
        final Context context = getContext();
        final Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("position", String.valueOf(getPosition()));
        parameters.put("mediation", String.valueOf(getMediationPosition()));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).trackEvent("Ad_Fb_Request_Event", parameters);
        }
    }

    @Override
    protected boolean isAdReady() {
        // True only after loadAd has run and the ad reports itself loaded.
        return nativeAd != null && isAdLoaded();
    }

    @Override
    void onResumeLoad() {
        // Requests only when no ad object exists yet. An ad that failed or is still loading is not
        // requested again here.
        if (nativeAd == null) {
            requestAd();
        }
    }

    @Override
    protected boolean canShow() {
        // Always true when the configuration does not require the check; otherwise true only if
        // AppInstallChecker finds the Facebook app installed.
        return !Locator.from(getContext()).locate(ConfigurationRepository.class).getConfiguration().isCheckFacebookInstalled() ? true : featureChecker.isFacebookInstalled();
    }

    public void onImpressionLogged() {

    }

    /**
     * Forwards SDK callbacks to the binder through a weak reference, so the listener alone does
     * not keep the binder reachable. Callbacks that arrive after the binder has been collected are
     * dropped.
     */
    private static class WeakAdListener implements com.facebook.ads.AdListener {

        private final WeakReference<FacebookBannerBinder> binderRef;

        private WeakAdListener(FacebookBannerBinder binder) {
            this.binderRef = new WeakReference<FacebookBannerBinder>(binder);
        }

        @Override
        public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError error) {
            FacebookBannerBinder binder = binderRef.get();
            if (binder != null) {
                binder.bind(error);
            }
        }

        @Override
        public void onAdLoaded(com.facebook.ads.Ad ad) {
            FacebookBannerBinder binder = binderRef.get();
            if (binder != null) {
                binder.onNativeAdLoaded();
            }
        }

        @Override
        public void onAdClicked(com.facebook.ads.Ad ad) {
            FacebookBannerBinder binder = binderRef.get();
            if (binder != null) {
                binder.handleAdClick();
            }
        }

        /**
         * This one-letter callback is routed to onImpressionLogged.
         */
        @Override
        public void a(com.facebook.ads.Ad ad) {
            FacebookBannerBinder binder = binderRef.get();
            if (binder != null) {
                binder.onImpressionLogged();
            }
        }
    }

    private class ChromeTabsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Context context = activityRef.get();
            // Builds the launcher from nativeAd.m() and launches it from the activity while that
            // activity is still reachable.
            final CustomTabsLauncher builder = CustomTabsLauncher.create(nativeAd.m());
            if (context == null) {
                // no activity left, launch from the binder context in a new task
                context = getContext();
                builder.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            builder.launch(context);
        }
    }

    @Keep
    private String getPlacementId() {
        return fallbackPlacementId(getContext(), getProvider());
    }

    /**
     * Tries the campaign placement id first, then the provider's, then the context's default. For
     * example, an empty campaign id and a provider id "X" give "X".
     */
    public static String resolvePlacementId(Context context, AdsProvider provider) {
        String placementId = AdsCampaignHelper.getCampaignPlacementId();
        if (TextUtils.isEmpty(placementId)) {
            return fallbackPlacementId(context, provider);
        }
        return placementId;
    }

    /**
     * A null provider, or one with an empty placement id, falls through to the default from
     * AdsCampaignHelper.
     */
    private static String fallbackPlacementId(Context context, @Nullable AdsProvider provider) {
        String placementId;
        if (provider != null) {
            placementId = provider.getPlacementId();
            if (!TextUtils.isEmpty(placementId)) {
                return placementId;
            }
        }
        placementId = AdsCampaignHelper.from(context).getDefaultPlacementId(context);
        return placementId;
    }
}
