/*
 * Mirrors the bandwidth quality held by ConnectionClassManagerWrapper into this manager. start
 * applies the current value, subscribes qualityListener for later changes and joins the lifecycle
 * listeners. stop removes both registrations. Each return to the foreground resets the state and
 * then reapplies the wrapper's current quality.
 */
package ru.pelraro;

import android.app.Activity;
import android.content.Context;

import com.facebook.network.connectionclass.ConnectionClassManager.ConnectionClassStateChangeListener;
import com.facebook.network.connectionclass.ConnectionQuality;

import ru.pelraro.mailbox.content.ConnectionClassManagerWrapper;
import ru.pelraro.utils.lifecycle.LifecycleHandler.BackgroundForegroundListener;

class ConnectionClassManager extends MailRuConnectionClassManager implements BackgroundForegroundListener {

    private final ConnectionClassStateChangeListener qualityListener = new ConnectionClassStateChangeListener() {
        @Override
        public void onBandwidthStateChange(ConnectionQuality bandwidthState) {
            setConnectionQuality(bandwidthState);
        }
    };

    protected ConnectionClassManager(Context context, NetworkInfoProvider applicationConstants) {
        super(context, applicationConstants);
    }

    private void applyCurrentQuality() {
        setConnectionQuality(ConnectionClassManagerWrapper.getCurrentBandwidthQuality());
    }


    @Override
    public void onBackground(Activity activity) {
        //do nothing
    }

    @Override
    public void onForeground(Activity activity) {
        // Reset runs before the current value is applied, so that value lands on freshly reset
        // state.
        reset();
        applyCurrentQuality();
    }

    @Override
    public void start() {
        applyCurrentQuality();
        // The next statement casts the application context to MailApplication, so start fails with
        // ClassCastException if the application is of another class.
        ConnectionClassManagerWrapper.register(qualityListener);
        ((MailApplication) getContext().getApplicationContext()).getLifecycleHandler().addListener(this);
    }

    @Override
    public void stop() {
        ConnectionClassManagerWrapper.remove(qualityListener);
        ((MailApplication) getContext().getApplicationContext()).getLifecycleHandler().removeListener(this);
    }

}
