/*
 * Shows a Google native ad, either an app-install ad or a content ad, in a banner row. loadAd
 * builds one AdLoader for both formats, with one loaded listener and one BannerAdListener, and
 * both hold the binder only weakly. Whichever format arrives is wrapped in a NativeAdWrapper;
 * builders and binders are then registered and readiness is signalled. onBind then binds the
 * wrapped ad, shows the fallback while a load is pending within the timeout, or reports a bind
 * error. A failure flag on the ad listener tells a pending load from a failed one, and banners
 * that are not GOOGLE_BIG get extra top and bottom margins once per holder.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.my.mail.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.adapter.BannersAdapter.AvatarBannerViewHolder;
import ru.pelraro.fragments.adapter.BannersAdapter.BannerViewHolder;
import ru.pelraro.fragments.adapter.BannersAdapter.BaseBigBannerViewHolder;
import ru.pelraro.fragments.adapter.BannersAdapter.GoogleBigBannerViewHolder;
import ru.pelraro.fragments.adapter.BannersAdapter.LabelBannerViewHolder;
import ru.pelraro.fragments.adapter.ads.AppInstallAdWrapper;
import ru.pelraro.fragments.adapter.ads.ContentAdWrapper;
import ru.pelraro.fragments.adapter.ads.NativeAdWrapper;
import ru.pelraro.fragments.adapter.builders.BigBannerViewBuilder;
import ru.pelraro.fragments.adapter.ImageBinder;
import ru.pelraro.fragments.adapter.builders.LabelViewBuilder;
import ru.pelraro.fragments.adapter.ViewBuilder;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "GoogleBannerBinder")
public class GoogleBannerBinder extends ExternalProviderBannerBinder {
    private static final Log log = Log.getLog(GoogleBannerBinder.class);

    /**
     * Becomes non-null once either format callback has delivered an ad. isAdReady reads only this
     * field.
     */
    private NativeAdWrapper adData;
    /**
     * A long-lived listener whose failed flag drives isLoadPending. Each loadAd overwrites its
     * position and mediation values.
     */
    private final BannerAdListener listener = new BannerAdListener(this);
    /**
     * Receives both app-install and content ads, so either format ends in the same registration
     * path.
     */
    private final NativeAdLoadedListener loadedListener = new NativeAdLoadedListener(this);

    protected GoogleBannerBinder(Context context, AdvertisingBanner banner, Advertising.Location location, BannerCallback listener) {
        super(context, banner, location, listener);
    }

    @Keep
    public static String getPlacementId(@Nullable AdsProvider provider) {
        String placement = "/6499/example/native";
        if (provider != null) {
            placement = provider.getPlacementId();
            if (TextUtils.isEmpty(placement)) {
                placement = "/6499/example/native";
            }
        }
        return placement;
    }

    @Override
    protected void onBind() {
        super.onBind();
        // showLoading runs first, so every branch starts from the loading state. With an ad, the
        // ad is bound. With a request that has neither loaded nor failed, and no timeout yet, the
        // fallback is shown. A failed load or an expired timeout is reported as a loading error.
        getView().showLoading();
        if (isAdReady()) {
            bindLoadedAd();
        } else if (isLoadPending() && !isTimedOut()) {
            showFallback();
        } else {
            reportBindError("loading");
        }
    }

    private void bindLoadedAd() {
        // Once timed out, the row is cleared and attached again in its loading state instead of
        // showing the ad. Otherwise the item's click listener is cleared before adData.bindTo, and
        // the button and item are enabled only while the banner is visible.
        if (getView() != null) {
            if (isTimedOut()) {
                clearViews();
                attachTo(getView().rootLayout);
                getView().showLoading();
            } else {
                getView().showContent();
                stopTimeout();
                getView().itemBase.setOnClickListener(null);
                adData.bindTo(getView());
                getView().installButton.setEnabled(isVisible());
                getView().itemBase.setEnabled(isVisible());
                applyLoadedAd();
            }
        }
    }

    @Override
    protected void unbind() {
        clearViews();
        super.unbind();
    }


    @Override
    @Analytics
    protected void loadAd() {
        // Both formats are requested in one loader, and image assets are returned as URLs. The ad
        // listener gets the current position and mediation before build, so its receive events
        // carry them. The request event is tracked after the load starts.
        new AdLoader.Builder(getContext(), getPlacementId(getProvider()))
                .forAppInstallAd(loadedListener)
                .withNativeAdOptions(new NativeAdOptions.Builder().setReturnUrlsForImageAssets(true).build())
                .forContentAd(loadedListener)
                .withAdListener(createAdListener(getPosition(), getMediationPosition()))
                .build()
                .loadAd(new PublisherAdRequest.Builder().build());
        final Context context = getContext();
        final Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("position", String.valueOf(getPosition()));
        parameters.put("mediation", String.valueOf(getMediationPosition()));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).trackEvent("Ad_Goo_Request_Event", parameters);
        }
    }

    @Override
    protected boolean isAdReady() {
        return adData != null;
    }

    protected boolean isLoadPending() {
        // True while no ad has arrived and the last load has not failed. It is also true before
        // any request, because failed starts out false.
        return !isAdReady() && !listener.failed;
    }

    @NonNull
    private AdListener createAdListener(int position, int mediation) {
        return listener.withPositionAndMediation(position, mediation);
    }

    protected void applyLoadedAd() {
        // Runs prepare, then the view event, then the margins. applyMargins sees isAdReady as true
        // here because adData is already set.
        BannerViewHolder holder = getView();
        adData.prepare(holder);
        bind(adData);
        applyMargins(holder);
    }

    private void bindContentViews() {
        // After the timeout the label is INVISIBLE, so it still takes its space; otherwise it is
        // VISIBLE. The separate label holder is always GONE. The icon URL is null when the wrapper
        // has no icon.
        final String iconUrl = adData.getIcon() != null ? adData.getIcon().toString() : null;
        final int labelVisibility = isTimedOut() ? View.INVISIBLE : View.VISIBLE;
        getViewFactories().register(BannerViewHolder.class, ViewBuilder.create(getBanner(), getContext())
                .setItemBackground(getItemBackground())
                .setButtonBackground(getButtonBackground())
                .setLabelVisibility(labelVisibility))
                .register(LabelBannerViewHolder.class, LabelViewBuilder.create(getBanner()).setVisibility(View.GONE))
                .register(AvatarBannerViewHolder.class, ImageBinder.create(getBanner()).setImageUrl(iconUrl))
                .register(BaseBigBannerViewHolder.class, BigBannerViewBuilder.create(getBanner(), getContext()));
    }

    private void bindNativeAdMapping() {
        // Binders go to the Google big-banner holder, while the builders go to the base big-banner
        // holder. GoogleAvatarBinder takes no ad data.
        getBinders().register(BannerViewHolder.class, GoogleBannerContentBinder.create(adData))
                .register(AvatarBannerViewHolder.class, new GoogleAvatarBinder())
                .register(GoogleBigBannerViewHolder.class, GoogleBigBannerContentBinder.create(adData).setBanner(getBanner()))
        ;
    }


    /**
     * Logs the main fields and reports a view event for the current row, carrying the list of
     * missing fields and the placement id.
     */
    private void bind(NativeAdWrapper content) {
        log.d("Subject : " + content.getTitle());
        log.d("Snippet : " + content.getSnippet());
        if (content.getImages() != null) {
            log.d("images url : " + Arrays.toString(content.getImages().toArray()));
        }
        if (content.getIcon() != null) {
            log.d("icon url : " + content.getIcon());
        }

        reportViewEvent(getView(), "Google", buildAdSummary(), getPlacementId(getProvider()));
    }

    @Override
    protected String describe() {
        // Dereferences adData, so this assumes an ad has arrived.
        return "placementId: " + getPlacementId(getProvider()) + "\n" + adData.getDescription();
    }

    /**
     * Names whichever of title, snippet, btnTitle and icon checkMissing flags, joined by commas.
     * For example, a missing snippet and icon give "snippet,icon"; the result is empty when
     * nothing is flagged.
     */
    private String buildAdSummary() {
        final ArrayList<String> keys = new ArrayList<String>();
        checkMissing(keys, adData.getTitle(), "title");
        checkMissing(keys, adData.getSnippet(), "snippet");
        checkMissing(keys, adData.getButtonTitle(), "btnTitle");
        checkMissing(keys, adData.getIcon(), "icon");
        return TextUtils.join(",", keys);
    }

    /**
     * Returns the delta in pixels which is used to compute top margin for Google Ad
     *
     * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
     * @return The top margin in pixels
     */
    protected static int getMarginTopDelta(final Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.google_banner_margin_top_delta);
    }

    /**
     * Returns the delta in pixels which is used to compute bottom margin for Google Ad
     *
     * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
     * @return The bottom margin in pixels
     */
    protected static int getMarginBottomDelta(final Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.google_banner_margin_bottom_delta);
    }

    private int getTopMarginDelta() {
        // Zero when no ad is ready; otherwise the top delta from the dimension resource.
        if (!isAdReady()) {
            return 0;
        }

        return getMarginTopDelta(getContext());
    }

    private int getBottomMarginDelta() {
        // Zero when no ad is ready; otherwise the bottom delta from the dimension resource.
        if (!isAdReady()) {
            return 0;
        }

        return getMarginBottomDelta(getContext());
    }

    private <T extends BannerViewHolder> void applyMargins(T holder) {
        // GOOGLE_BIG banners keep their layout untouched. For the others, each delta is scaled by
        // the holder's margin factor: a 4px top delta with factor 2 adds 8px to the subject's top
        // margin. The snippet also takes its line count from the holder.
        if (getBanner().getCurrentProvider().getType() == AdsProvider.Type.GOOGLE_BIG) {
            return;
        }
        // The deltas go onto the row's own margins once: a holder bound again already has them.
        if (holder.subjectView.getTag(R.id.subject) != null) {
            return;
        }
        // The tag is set before any margin changes, so this holder counts as adjusted from now on.
        holder.subjectView.setTag(R.id.subject, Boolean.TRUE);
        int topMarginDelta = getTopMarginDelta() * holder.getMarginFactor();
        int bottomMarginDelta = getBottomMarginDelta() * holder.getMarginFactor();

        final View subject = holder.subjectView;
        // Margins are added onto the current params, keeping their type and the layout's margins.
        ViewGroup.MarginLayoutParams subjectParams = marginParams(subject);
        subjectParams.topMargin += topMarginDelta;

        subject.setLayoutParams(subjectParams);

        final TextView snippet = holder.snippetView;
        ViewGroup.MarginLayoutParams snippetParams = marginParams(snippet);
        snippetParams.bottomMargin += bottomMarginDelta;

        snippet.setLayoutParams(snippetParams);
        snippet.setLines(holder.getSnippetLines());
    }

    private static ViewGroup.MarginLayoutParams marginParams(View view) {
        // Returns the view's own params when they already carry margins, so edits apply to them in
        // place. Otherwise it returns new MarginLayoutParams built from them, which the caller
        // then sets back on the view.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        return params instanceof ViewGroup.MarginLayoutParams
                ? (ViewGroup.MarginLayoutParams) params
                : new ViewGroup.MarginLayoutParams(params);
    }

    public void onAppInstallAd(final NativeAppInstallAd nativeAppInstallAd) {
        // Wraps the ad, then registers builders and binders before notifyContentReady, so later
        // binding finds them. A second delivery replaces adData and registers again.
        log.d("NativeAppInstallAd OK RESULT : ");
        adData = new AppInstallAdWrapper(nativeAppInstallAd);
        bindContentViews();
        bindNativeAdMapping();
        notifyContentReady();
    }

    public void onContentAd(final NativeContentAd nativeContentAd) {
        // Runs the same sequence as onAppInstallAd, for a content ad.
        log.d("NativeContentAd OK RESULT : ");
        adData = new ContentAdWrapper(nativeContentAd);
        bindContentViews();
        bindNativeAdMapping();
        notifyContentReady();
    }

    private void handleAdOpened() {
        // Reached when the ad listener reports the ad opened; it refreshes the row's holder.
        getView().notifyHolder();
    }

    /**
     * Holds the binder weakly, so ads delivered after the binder has been collected are ignored.
     */
    private static final class NativeAdLoadedListener implements NativeAppInstallAd.OnAppInstallAdLoadedListener,
            NativeContentAd.OnContentAdLoadedListener {

        private final WeakReference<GoogleBannerBinder> binderRef;

        private NativeAdLoadedListener(GoogleBannerBinder binder) {
            this.binderRef = new WeakReference<GoogleBannerBinder>(binder);
        }

        @Override
        public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
            GoogleBannerBinder binder = binderRef.get();
            if (binder != null) {
                binder.onAppInstallAd(nativeAppInstallAd);
            }
        }

        @Override
        public void onContentAdLoaded(NativeContentAd nativeContentAd) {
            GoogleBannerBinder binder = binderRef.get();
            if (binder != null) {
                binder.onContentAd(nativeContentAd);
            }
        }
    }

    /**
     * Records the load outcome for the binder and sends the receive events. Its context comes from
     * the binder, or is an AnalyticsExempt once the binder is gone, which suppresses those events.
     */
    private static class BannerAdListener extends AdListener {

        /**
         * Starts false; it is set on a failure and cleared on a success. isLoadPending reads it.
         */
        private boolean failed;
        private final WeakReference<GoogleBannerBinder> binderRef;
        private int position;
        private int mediation;

        private BannerAdListener(GoogleBannerBinder binder) {
            this.binderRef = new WeakReference<GoogleBannerBinder>(binder);
        }

        /**
         * Changes this listener and returns it. Position and mediation stay at zero until the
         * first call.
         */
        public BannerAdListener withPositionAndMediation(int position, int mediation) {
            this.position = position;
            this.mediation = mediation;
            return this;
        }

        public int getPosition() {
            return position;
        }

        public int getMediation() {
            return mediation;
        }

        @Analytics
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            failed = false;
            final Context context = getContext();
            final Map<String, String> parameters = new LinkedHashMap<String, String>();
            parameters.put("status", String.valueOf("ok"));
            parameters.put("position", String.valueOf(getPosition()));
            parameters.put("mediation", String.valueOf(getMediation()));
            if (!(context instanceof AnalyticsExempt)) {
                AnalyticsTracker.from(context).trackEvent("Ad_Goo_Receive_Event", parameters);
            }
        }

        @Analytics
        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            log.d("onAdFailedToLoad errorCode = " + errorCode);
            // The flag is set first, so isLoadPending is already false when the binder reports.
            // Then an external provider error goes to the ads tracker and a loading bind error is
            // reported. Last comes an error receive event with the code.
            failed = true;
            GoogleBannerBinder binder = binderRef.get();
            if (binder != null) {
                binder.getDataManager()
                        .getAdsManager()
                        .tracker(binder.getLocation())
                        .trackBannersContent(binder.getBanner().getBannersContent().getId())
                        .externalProviderError();
                binder.reportBindError("loading");
            }
            final Context context = getContext();
            final Map<String, String> parameters = new LinkedHashMap<String, String>();
            parameters.put("status", String.valueOf("error"));
            parameters.put("position", String.valueOf(getPosition()));
            parameters.put("mediation", String.valueOf(getMediation()));
            parameters.put("error_code", String.valueOf(errorCode));
            if (!(context instanceof AnalyticsExempt)) {
                AnalyticsTracker.from(context).trackEvent("Ad_Goo_Receive_Event", parameters);
            }
        }

        @Override
        public void onAdOpened() {
            GoogleBannerBinder binder = binderRef.get();
            if (binder != null) {
                binder.handleAdOpened();
            }
        }

        Context getContext() {
            GoogleBannerBinder binder = binderRef.get();
            // Returns a new AnalyticsExempt once the binder has been collected, so the instanceof
            // checks skip tracking.
            return binder == null ? new AnalyticsExempt() : binder.getContext();
        }

    }

    private DataManager getDataManager() {
        return CommonDataManager.from(getContext());
    }

    @Override
    void onResumeLoad() {
        // Requests only while no ad has arrived and the last load has not failed, so a failed load
        // is not retried here.
        if (isLoadPending() && !isAdReady()) {
            requestAd();
        }
    }

}
