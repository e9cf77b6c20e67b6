/*
 * Base for interstitial ad wrappers, holding the context, the Interstitial description, an
 * optional callback and a cancelled flag that subclasses check before reporting to the callback.
 * cancel() only raises the flag, and notifyDismissed() forwards a close only while a callback
 * exists and the flag is down, so later events are dropped.
 */
package ru.pelraro.fragments;

import android.content.Context;
import android.support.annotation.Nullable;

import ru.pelraro.fragments.adapter.InterstitialsBinder;
import ru.pelraro.fragments.mailbox.InterstitialCallback;
import ru.pelraro.mailbox.content.Interstitial;

public abstract class AbstractInterstitialAd implements InterstitialsBinder {

    @Nullable
    private final InterstitialCallback listener;
    private final Context context;
    private final Interstitial interstitial;
    /**
     * False until cancel() or setCancelled(true); only setCancelled(false) lowers it again.
     */
    private boolean cancelled;

    public AbstractInterstitialAd(Context context, Interstitial interstitial, @Nullable InterstitialCallback callback) {
        this.listener = callback;
        this.context = context;
        this.interstitial = interstitial;
    }

    public Context getContext() {
        return context;
    }

    public Interstitial getInterstitial() {
        return interstitial;
    }

    @Nullable
    public InterstitialCallback getListener() {
        return listener;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public void cancel() {
        setCancelled(true);
    }

    protected void notifyDismissed() {
        InterstitialCallback listener = getListener();
        if (listener != null && !isCancelled()) {
            listener.onInterstitialClosed();
        }
    }

    /**
     * isLibraryAd always returns false, so in the subclasses' analytics guards only the
     * AnalyticsExempt context check can suppress an event.
     */
    public static class AdLocationHelper {

        public String getAdLocation(Interstitial interstitial) {
            return interstitial.getLocation().name();
        }

        public boolean isLibraryAd() {
            return false;
        }


    }
}
