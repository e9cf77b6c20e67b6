/*
 * Holds one advertising banner and binds it to one banner view holder at a time. bind releases any
 * previous holder through unbind, stores the new holder and points it at the banner, runs the
 * subclass hook onBind, then applies the registered view factories and binders. Subclasses reach
 * the bound holder through getView, which is null before the first bind and again after unbind.
 * The class also gives the banner's index in its content list, its mediation position and
 * provider, default backgrounds, and an analytics report for a viewed ad.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.my.mail.R;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.adapter.ViewRegistry;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;

public abstract class BaseBannerBinder {

    /**
     * Always the application context, taken in the constructor, so a binder kept after a screen
     * closes does not hold that screen's context.
     */
    @NonNull
    private final Context appContext;
    @NonNull
    private final AdvertisingBanner banner;
    @NonNull
    private Advertising.Location location;
    /**
     * Starts true and changes only through setVisible; the Flurry binder uses it to enable or
     * disable the install button and the row.
     */
    private boolean visible = true;

    /**
     * Applied to the holder in bind, after onBind and before binders.
     */
    private ViewRegistry viewFactories = new ViewRegistry();

    private ViewBinder binders = new ViewBinder();

    /**
     * Holder currently bound, or null before the first bind and after unbind.
     */
    private BannersAdapter.BannerViewHolder currentView;

    protected BaseBannerBinder(@NonNull Context appContext, @NonNull AdvertisingBanner banner, @NonNull Advertising.Location location) {
        this.appContext = appContext.getApplicationContext();
        this.banner = banner;
        this.location = location;
    }

    /**
     * Unbinding first lets subclass unbind overrides stop timers and detach tracking from the old
     * holder while getView still returns it. onBind runs before the registries are applied, so
     * anything a subclass registers during onBind is used on this same bind.
     */
    public void bind(BannersAdapter.BannerViewHolder viewHolder) {
        if (currentView != null) {
            unbind();
        }
        currentView = viewHolder;
        currentView.banner = banner;
        onBind();
        viewFactories.bind(viewHolder);
        binders.bind(viewHolder);
    }

    public BannersAdapter.BannerViewHolder getView() {
        return currentView;
    }

    protected ViewRegistry getViewFactories() {
        return viewFactories;
    }

    protected ViewBinder getBinders() {
        return binders;
    }

    /**
     * A holder must be bound, since getView is dereferenced without a check. When the item already
     * sits in rootView nothing changes, so repeated calls do nothing.
     */
    protected final void attachTo(ViewGroup rootView) {
        BannersAdapter.BannerViewHolder viewHolder = getView();
        // The item is moved when it has a different parent. A detached item, with a null parent,
        // is added directly.
        ViewGroup itemRoot = (ViewGroup) viewHolder.itemBase.getParent();
        if (itemRoot != rootView) {
            if (itemRoot != null) {
                itemRoot.removeView(viewHolder.itemBase);
            }
            rootView.addView(viewHolder.itemBase);
        }
    }

    /**
     * Requires a bound holder. Each of the two native ad containers is checked on its own, because
     * a holder may have either one or neither; its child views are unregistered so they are no
     * longer tied to a previous ad.
     */
    protected void clearViews() {
        if (currentView.googleContentView != null) {
            currentView.googleContentView.setHeadlineView(null);
            currentView.googleContentView.setBodyView(null);
            currentView.googleContentView.setCallToActionView(null);
            currentView.googleContentView.setLogoView(null);
        }
        if (currentView.googleAppInstallView != null) {
            currentView.googleAppInstallView.setHeadlineView(null);
            currentView.googleAppInstallView.setBodyView(null);
            currentView.googleAppInstallView.setCallToActionView(null);
            currentView.googleAppInstallView.setIconView(null);
        }
    }

    public void onDetach() {}

    /**
     * Only drops the holder reference. Overrides do their own cleanup first and call this last,
     * since getView returns null afterwards.
     */
    protected void unbind() {
        currentView = null;
    }

    @NonNull
    public Context getContext() {
        return appContext;
    }

    @NonNull
    public AdvertisingBanner getBanner() {
        return banner;
    }

    /**
     * Linear scan by equals over the banners of this banner's own content. For a list [a, b,
     * banner] it returns 2; when the banner is not in the list it returns -1.
     */
    public int getPosition() {
        int counter = 0;
        for (AdvertisingBanner item : banner.getBannersContent().getBanners()) {
            if (item.equals(banner)) {
                return counter;
            }
            counter++;
        }
        return -1;
    }

    public int getMediationPosition() {
        return banner.getCurrentMediationPosition();
    }

    @NonNull
    public Advertising.Location getLocation() {
        return location;
    }

    @StringRes
    protected int getTitleResId() {
        return R.string.advertising;
    }

    void onResumeLoad() {}

    /**
     * Called from bind after the new holder is stored, so getView is non-null inside it.
     */
    abstract protected void onBind();

    void setVisible(boolean isVisible) {
        this.visible = isVisible;
    }

    boolean isVisible() {
        return visible;
    }

    /**
     * Defaults to true; the external provider binder overrides it to report whether its ad is
     * ready.
     */
    public boolean isBannerVisible() {
        return true;
    }

    protected boolean canShow() {
        return true;
    }

    AdsProvider getProvider() {
        return banner.getCurrentProvider();
    }

    @DrawableRes
    protected int getItemBackground() {
        return R.drawable.selectable_item_bg_border;
    }

    @DrawableRes
    protected int getButtonBackground() {
        return R.drawable.banner_button_bg;
    }

    abstract protected String describe();

    @Analytics
    void reportViewEvent(BannersAdapter.BannerViewHolder view, String status, String iconField, String text2Field) {
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("RB_ID", String.valueOf("34314"));
        params.put("Ad_Provider", String.valueOf(status));
        MissingResourceChecker checker = new MissingResourceChecker();

        params.put("Missing_Resource", String.valueOf(checker.check(iconField)));
        boolean hasMissing = checker.hasMissing();
        params.put("PlacementID", String.valueOf(text2Field));
        boolean publish = hasMissing;
        if (!(context instanceof AnalyticsExempt) && !publish) {
            AnalyticsTracker.from(context).trackEvent("Bad_Ad_View", params);
        }
    }

    <T> void checkMissing(List<String> missing, T value, String text) {
        if (value == null) {
            missing.add(text);
        }
    }

    /**
     * Remembers only the result of its latest check. The value passes through unchanged, and null
     * or "" counts as missing.
     */
    static class MissingResourceChecker {
        private boolean missing;

        public String check(String value) {
            missing = TextUtils.isEmpty(value);
            return value;
        }

        public boolean hasMissing() {
            return missing;
        }
    }

}
