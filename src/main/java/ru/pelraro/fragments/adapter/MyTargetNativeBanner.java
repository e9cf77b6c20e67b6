/*
 * Loads a myTarget native ad for one placement and binds it into a banner list row. loadAd creates
 * the NativeAd and sends a request event. The SDK's callbacks arrive through a listener that holds
 * this object only weakly, and they set either adLoaded or hasError and send a receive event.
 * onBind then takes one of three paths: a fallback when no ad was created, full binding when the
 * ad loaded in time, or an error report after a failure. Full binding fills the view-builder and
 * binder maps, keyed by row holder class.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.my.target.nativeads.NativeAd;
import com.my.target.nativeads.banners.NativePromoBanner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.adapter.builders.BigBannerViewBuilder;
import ru.pelraro.fragments.adapter.ImageBinder;
import ru.pelraro.fragments.adapter.builders.LabelViewBuilder;
import ru.pelraro.fragments.adapter.ViewBuilder;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.MyTargetAdImpl;

public class MyTargetNativeBanner extends ExternalProviderBannerBinder {

    /**
     * Created once per instance, so every NativeAd this object creates reports to the same weak
     * listener.
     */
    private final WeakNativeAdListener listener = new WeakNativeAdListener(this);
    private NativeAd nativeAd;
    /**
     * Both flags are only ever set to true in this class and are never reset.
     */
    private boolean adLoaded;
    private boolean hasError;

    protected MyTargetNativeBanner(Context context, AdvertisingBanner banner, Advertising.Location location, BannerCallback listener) {
        super(context, banner, location, listener);
    }

    @Override
    protected String describe() {
        // Returns ads_not_found when no ad exists yet or the ad has no banner.
        if (nativeAd != null) {
            NativePromoBanner banner = nativeAd.getBanner();
            if (banner != null) {
                return buildBannerDescription(banner);
            }
        }
        return "ads_not_found";
    }

    @NonNull
    private String buildBannerDescription(NativePromoBanner banner) {
        // Puts one labelled field per line; icon and image URLs print as null when absent, and the
        // rating line has no trailing newline.
        return new StringBuilder()
                .append("placementId: ")
                .append(getPlacementId())
                .append("\n")
                .append("title: ")
                .append(banner.getTitle())
                .append("\n")
                .append("body: ")
                .append(banner.getDescription())
                .append("\n")
                .append("btnTitle: ")
                .append(banner.getCtaText())
                .append("\n")
                .append("iconUrl: ")
                .append(banner.getIcon() == null ? null : banner.getIcon().getUrl())
                .append("\n")
                .append("imageUrl: ")
                .append(banner.getImage() != null ? banner.getImage().getUrl() : null)
                .append("\n")
                .append("subcategory: ")
                .append(banner.getSubcategory())
                .append("\n")
                .append("rating: ")
                .append(banner.getRating()).toString();
    }

    @Override
    protected void onBind() {
        super.onBind();
        // Order matters: a missing ad wins, then a timely load, then a failure. A load that has
        // timed out without an error matches none of the branches and does nothing.
        if (isAdMissing()) {
            showFallback();
        } else if (isAdReady() && !isTimedOut()) {
            clearCallback();
        } else if (hasFailed()) {
            reportBindError("loading");
        }
    }

    private void clearCallback() {
        // Does nothing without a bound view. Buttons are enabled only while visible. The ad maps
        // are filled here because onAdLoaded skips them when no view was bound at that time.
        if (getView() != null) {
            attachTo(getView().rootLayout);
            getView().showContent();
            stopTimeout();
            getView().installButton.setEnabled(isVisible());
            getView().itemBase.setEnabled(isVisible());
            reportViewEvent(getView(), getProvider().getType().name(), getTrackedFieldList(), getPlacementId());
            if (nativeAd != null) {
                bindAdTypes(nativeAd);
                bindMyTargetAdTypes(nativeAd);
            }
        }
    }

    /**
     * A null banner passes null for every field. Each value goes to checkMissing with its label,
     * and the labels collected in the list are joined with commas.
     */
    private String getTrackedFieldList() {
        ArrayList<String> tracked = new ArrayList<String>();
        NativePromoBanner banner = nativeAd == null ? null : nativeAd.getBanner();
        checkMissing(tracked, banner == null ? null : banner.getTitle(), "title");
        checkMissing(tracked, banner == null ? null : banner.getDescription(), "snippet");
        checkMissing(tracked, banner == null ? null : banner.getCtaText(), "btnTitle");
        checkMissing(tracked, banner == null ? null : banner.getIcon(), "icon");
        return TextUtils.join(",", tracked);
    }

    private String getPlacementId() {
        return getProvider().getPlacementId();
    }

    @Override
    void onResumeLoad() {
        // Requests only when no NativeAd exists. Because loadAd assigns the ad before loading
        // finishes, a pending or failed load is not retried from here.
        if (isAdMissing()) {
            requestAd();
        }
    }

    private boolean isAdMissing() {
        return nativeAd == null;
    }

    private boolean hasFailed() {
        return hasError;
    }

    @Override
    protected void unbind() {
        // Releases the ad's view registration before the base class unbinds.
        if (nativeAd != null) {
            nativeAd.unregisterView();
        }
        super.unbind();
    }

    @Override
    @Analytics
    protected void loadAd() {
        // The placement id must parse as an int; otherwise NumberFormatException is thrown before
        // anything is loaded or reported.
        nativeAd = new NativeAd(Integer.parseInt(getPlacementId()), getContext().getApplicationContext());
        nativeAd.setListener(listener);
        nativeAd.load();
        final Context context = getContext();
        Map<String, String> event = new LinkedHashMap<>();
        event.put("position", String.valueOf(getPosition()));
        event.put("mediation", String.valueOf(getMediationPosition()));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).sendEvent("Ad_MT_Request_Event", event);
        }
    }

    @Override
    protected boolean isAdReady() {
        return adLoaded;
    }

    @Override
    public void onDetach() {
        BannersAdapter.BannerViewHolder holder = getView();
        // Registers the row's base view with the ad only when the ad has loaded and a holder is
        // bound.
        if (isAdReady() && holder != null && nativeAd != null) {
            nativeAd.registerView(holder.itemBase);
        }
    }

    private void onEmptyLoad(NativeAd nativeAd) {
    }

    @Analytics
    private void onAdError(String s, NativeAd nativeAd) {
        // The flag is set before reporting, so a later onBind also takes the error branch.
        hasError = true;
        reportBindError("loading");
        final Context context = getContext();
        Map<String, String> event = new LinkedHashMap<>();
        event.put("status", String.valueOf("error"));
        event.put("position", String.valueOf(getPosition()));
        event.put("mediation", String.valueOf(getMediationPosition()));
        event.put("error_code", String.valueOf(s));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).sendEvent("Ad_MT_Receive_Event", event);
        }
    }

    @Analytics
    private void onAdLoaded(NativeAd nativeAd) {
        // The flag is set before the view check, so a row bound later still gets its binding
        // through onBind. With a view present, binding happens now and readiness is signalled.
        adLoaded = true;
        if (getView() != null) {
            bindAdTypes(nativeAd);
            bindMyTargetAdTypes(nativeAd);
            notifyContentReady();
        }

        final Context context = getContext();
        Map<String, String> event = new LinkedHashMap<>();
        event.put("status", String.valueOf("ok"));
        event.put("position", String.valueOf(getPosition()));
        event.put("mediation", String.valueOf(getMediationPosition()));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).sendEvent("Ad_MT_Receive_Event", event);
        }
    }

    private void bindAdTypes(NativeAd nativeAd) {
        final NativePromoBanner banner = nativeAd.getBanner();
        // The icon URL stays null when the banner has no icon.
        final String iconUrl = banner.getIcon() != null ? banner.getIcon().getUrl() : null;
        // Registers one view builder per row holder class, all built from the same banner and
        // context.
        getViewFactories()
                .put(BannersAdapter.BannerViewHolder.class, ViewBuilder.create(getBanner(), getContext())
                        .withItemBackground(getItemBackground()).withButtonBackground(getButtonBackground()))
                .put(BannersAdapter.AvatarBannerViewHolder.class, ImageBinder.create(getBanner()).withIconUrl(iconUrl))
                .put(BannersAdapter.LabelBannerViewHolder.class, LabelViewBuilder.create(getBanner()))
                .put(BannersAdapter.BaseBigBannerViewHolder.class, BigBannerViewBuilder.create(getBanner(), getContext()));
    }

    private void bindMyTargetAdTypes(NativeAd nativeAd) {
        final MyTargetAdImpl myTargetAd = MyTargetAdImpl.from(nativeAd);
        // Registers binders the same way, wrapping the SDK ad once; here the big-banner entry is
        // keyed by RbBigBannerViewHolder.
        getBinders()
                .put(BannersAdapter.BannerViewHolder.class, new ComponentFactory(myTargetAd))
                .put(BannersAdapter.AvatarBannerViewHolder.class, new NativeAdBannerBinder(myTargetAd))
                .put(BannersAdapter.LabelBannerViewHolder.class, ServerCommandCallback.create()
                        .withTitle(getTitleResId()))
                .put(BannersAdapter.RbBigBannerViewHolder.class, RbBigBannerBinder.create(myTargetAd));
    }

    private static class WeakNativeAdListener implements NativeAd.NativeAdListener {
        /**
         * Held weakly so the SDK's reference to the listener does not keep this object alive;
         * callbacks that arrive after it is collected are dropped.
         */
        private final WeakReference<MyTargetNativeBanner> reference;

        public WeakNativeAdListener(MyTargetNativeBanner binder) {
            reference = new WeakReference<>(binder);
        }

        @Override
        public void onLoad(NativeAd nativeAd) {
            MyTargetNativeBanner binder = reference.get();
            if (binder != null) {
                final NativePromoBanner banner = nativeAd.getBanner();
                // A load that yields no banner is reported as an error with the code
                // banner_is_null.
                if (banner == null) {
                    binder.onAdError("banner_is_null", nativeAd);
                } else {
                    binder.onAdLoaded(nativeAd);
                }
            }
        }

        @Override
        public void onNoAd(String s, NativeAd nativeAd) {
            MyTargetNativeBanner binder = reference.get();
            if (binder != null) {
                binder.onAdError(s, nativeAd);
            }
        }

        @Override
        public void onClick(NativeAd nativeAd) {
            MyTargetNativeBanner binder = reference.get();
            if (binder != null) {
                binder.onEmptyLoad(nativeAd);
            }
        }
    }
}
