/*
 * Adds an asynchronous load path with a timeout to the banner binder, for ads fetched from an
 * outside provider. showFallback puts the holder in its loading state, calls requestAd, which runs
 * the subclass loadAd at most once, and arms a timeout on a Handler using the provider's delay. If
 * the timeout fires while a holder is bound, the binder is marked timed out and reportBindError
 * tells the callback of the failure, drops the callback and sends an analytics event. unbind
 * cancels a pending timeout. Subclasses call notifyContentReady or reportBindError to report the
 * result.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.my.mail.R;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ExternalProviderBannerBinder")
public abstract class ExternalProviderBannerBinder extends BaseBannerBinder {
    private static final Log LOG = Log.getLog(ExternalProviderBannerBinder.class);
    private BannerCallback callback;
    private boolean timedOut;

    /**
     * Does nothing when no holder is bound, so a timeout that runs after unbind reports no error.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (getView() != null) {
                markTimedOut();
                reportBindError("timeout");
            }
        }
    };
    /**
     * The no-argument Handler constructor uses the Looper of the constructing thread, so the
     * binder must be created on a thread that has one, and the timeout runs on that thread.
     */
    private final android.os.Handler handler = new Handler();
    /**
     * Latch for requestAd; it is set before loadAd runs and is never cleared.
     */
    private boolean loaded;

    protected ExternalProviderBannerBinder(Context context, AdvertisingBanner advertisingBanner, Advertising.Location location, BannerCallback callback) {
        super(context, advertisingBanner, location);
        this.callback = callback;
    }

    @Override
    protected void onBind() {
        clearViews();
    }

    protected abstract void loadAd();

    protected abstract boolean isAdReady();

    /**
     * The delay is in milliseconds, as postDelayed expects. Each call posts another copy;
     * stopTimeout removes every pending copy.
     */
    protected void startTimeout() {
        handler.postDelayed(timeoutRunnable, getProvider().getDelayTimeout());
    }

    protected void stopTimeout() {
        handler.removeCallbacks(timeoutRunnable);
    }

    @Override
    protected void unbind() {
        stopTimeout();
        super.unbind();
    }

    /**
     * A ready ad gets its own row background; otherwise the base default is used.
     */
    @Override
    protected int getItemBackground() {
        if (isAdReady()) {
            return R.drawable.google_banner_list_item_bg;
        }
        return super.getItemBackground();
    }

    /**
     * Does nothing without a bound holder. The click listener is removed before the loading state
     * is shown. The timeout is armed after the load request, so it counts from that request.
     */
    protected void showFallback() {
        if (getView() != null) {
            getView().itemBase.setOnClickListener(null);
            attachTo(getView().rootLayout);
            getView().showLoading();
            requestAd();
            startTimeout();
        }
    }

    @Nullable
    BannerCallback getCallback() {
        return callback;
    }

    private void clearCallback() {
        callback = null;
    }

    @Override
    public boolean isBannerVisible() {
        return isAdReady();
    }

    /**
     * The callback hears of the failure only while a holder is bound, and is then dropped, so a
     * later error does not report failure twice. The analytics event is sent even without a
     * holder, unless the context is AnalyticsExempt.
     */
    @Analytics
    protected void reportBindError(String errorMessage) {
        if (getCallback() != null && getView() != null) {
            getCallback().onBannerFailed();
            clearCallback();
        }
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Bind_Error", String.valueOf(errorMessage));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).trackEvent("Bad_Ad_Error", params);
        }
    }

    /**
     * Does not drop the callback, so it may report loading more than once.
     */
    protected void notifyContentReady() {
        if (getCallback() != null && getView() != null) {
            getCallback().onBannerLoaded();
        }
    }

    /**
     * The loaded flag latches on the first call, so loadAd runs at most once per binder through
     * this path. Direct loadAd calls, such as retries, bypass the latch.
     */
    protected final void requestAd() {
        LOG.d("load ad requested");
        if (!loaded) {
            loaded = true;
            LOG.d("load ad applied");
            loadAd();
        }
    }

    /**
     * Once set, the flag stays set for this binder; nothing here clears it.
     */
    public boolean isTimedOut() {
        return timedOut;
    }

    public void markTimedOut() {
        this.timedOut = true;
    }
}
