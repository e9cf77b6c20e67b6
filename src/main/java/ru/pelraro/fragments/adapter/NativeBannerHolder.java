/*
 * Binds one native ad banner to a banner list row and handles clicks on it. Binding clears the old
 * views, attaches to the row's root layout and renders. On the first render only, it registers
 * view builders and click binders for each row holder type. Each render enables the row and its
 * install button from isVisible and reports a view event with a summary of missing fields. A click
 * goes to the row's callback and then, based on the current provider's banner type, either opens
 * the native tracking link or launches the link in a custom tab.
 */
package ru.pelraro.fragments.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.my.mail.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import ru.pelraro.fragments.adapter.builders.BigBannerViewBuilder;
import ru.pelraro.fragments.adapter.ImageBinder;
import ru.pelraro.fragments.adapter.builders.LabelViewBuilder;
import ru.pelraro.fragments.adapter.ViewBuilder;
import ru.pelraro.mailapp.chrometabs.CustomTabsLauncher;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class NativeBannerHolder extends BaseBannerBinder {

    private boolean initialized = false;
    /**
     * Held weakly so this holder does not keep an activity alive; the click handler copes with it
     * having been collected.
     */
    private final WeakReference<Activity> activityRef;

    protected NativeBannerHolder(Context context, @Nullable Activity activity, AdvertisingBanner banner, Advertising.Location location) {
        super(context, banner, location);
        this.activityRef = new WeakReference<Activity>(activity);
    }

    @Override
    protected int getItemBackground() {
        return R.drawable.google_banner_list_item_bg;
    }

    @Override
    protected void onBind() {
        clearViews();
        attachTo(getView().rootLayout);

        render();
    }

    @Override
    protected void unbind() {
        // Drops the click listener before the base class unbinds, so a recycled row stops sending
        // clicks to this banner.
        getView().itemBase.setOnClickListener(null);
        super.unbind();
    }

    public void render() {
        BannersAdapter.BannerViewHolder view = getView();
        view.showContent();
        initOnce();
        // Disabled while not visible, so a hidden banner cannot be clicked or installed.
        view.itemBase.setEnabled(isVisible());
        view.installButton.setEnabled(isVisible());
        reportViewEvent(view, "PubNative", buildTrackingData(), getProvider().getPlacementId());
    }

    private void initOnce() {
        // The flag makes the factories and binders get registered once per holder, even though
        // render runs on every bind.
        if (!initialized) {
            initImageLoaders();
            initViewBinders();
            initialized = true;
        }
    }

    /**
     * Links each row holder class to a builder: base layout with item and button backgrounds, the
     * avatar image from the provider's icon URL, the label, and the big-banner layout.
     */
    private void initImageLoaders() {
        getViewFactories()
                .put(BannersAdapter.BannerViewHolder.class, ViewBuilder.create(getBanner(), getContext())
                        .setItemBackground(getItemBackground())
                        .setButtonBackground(getButtonBackground())
                )
                .put(BannersAdapter.AvatarBannerViewHolder.class, ImageBinder.create(getBanner())
                        .setImageUrl(getBanner().getCurrentProvider().getIconUrl())
                )
                .put(BannersAdapter.LabelBannerViewHolder.class, LabelViewBuilder.create(getBanner()))
                .put(BannersAdapter.BaseBigBannerViewHolder.class, BigBannerViewBuilder.create(getBanner(), getContext()));
    }

    private void initViewBinders() {
        // One listener instance is shared by the install button and the avatar binder, so both
        // lead to the same click handling.
        BannerClickListener l = new BannerClickListener();
        getBinders().put(BannersAdapter.BannerViewHolder.class, (ButtonBinder.create(getBanner())
                .setText(getContext().getString(R.string.install))
                .setOnClickListener(l)))
                .put(BannersAdapter.AvatarBannerViewHolder.class, (new AvatarClickBinder(l)))
                .put(BannersAdapter.LabelBannerViewHolder.class, LabelBinder.create().setLabel(getTitleResId()))
                .put(BannersAdapter.RbBigBannerViewHolder.class, (new BigBannerBinder(getBanner().getCurrentProvider())));
    }

    /**
     * Passes each provider field with its name and the report list to checkMissing; the list is
     * then joined with commas to make the tracking data sent with the view event.
     */
    private String buildTrackingData() {
        ArrayList<String> report = new ArrayList<String>();
        checkMissing(report, getProvider().getTitle(), "title");
        checkMissing(report, getProvider().getDescription(), "description");
        checkMissing(report, getProvider().getIconUrl(), "iconUrl");
        checkMissing(report, getProvider().getTrackLink(), "trackLink");
        return TextUtils.join(",", report);
    }

    @Override
    protected String describe() {
        return "placementId: " + getProvider().getPlacementId() + "\n" +
                "title: " + getProvider().getTitle() + "\n" +
                "body: " + getProvider().getDescription() + "\n" +
                "iconUrl" + getProvider().getIconUrl() + "\n" +
                "buttonColorRes: " + getProvider().getCtaColor() + "\n" +
                "trackLink: " + getProvider().getTrackLink() + "\n" +
                "externId: " + getProvider().getExternId() + "\n" +
                "rating: " + getProvider().getRating() + "\n" +
                "delayTimeout: " + getProvider().getDelayTimeout() + "\n" +
                "urlScheme: " + getProvider().getUrlScheme();
    }

    private class BannerClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // getView can return null once the holder is unbound, so a late click is ignored.
            BannersAdapter.BannerViewHolder holder = getView();
            if (holder != null) {
                holder.holderCallback.onBannerClick(holder);
                AdsProvider currentProvider = getBanner().getCurrentProvider();
                if (currentProvider != null) {
                    if (currentProvider.getBannerType() == AdsProvider.BannerType.NATIVE) {
                        // Native banners open through the ads manager's tracker for the track
                        // link, using the extern id.
                        CommonDataManager.from(v.getContext()).getAdsManager()
                                .tracker(currentProvider.getTrackLink()).open(currentProvider.getExternId());

                    } else if (currentProvider.getBannerType() == AdsProvider.BannerType.NATIVE_WEB) {
                        Context context = activityRef.get();
                        // Web banners open the track link in a custom tab, started from the
                        // activity when it is still reachable.
                        CustomTabsLauncher launcher = CustomTabsLauncher.create(currentProvider.getTrackLink());
                        if (context == null) {
                            // no activity left, so launch from a plain context in a new task
                            context = getContext();
                            // Android needs FLAG_ACTIVITY_NEW_TASK when an activity is started
                            // from a context that is not an activity.
                            launcher.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        launcher.launch(context);
                    }
                }
            }
        }
    }

}
