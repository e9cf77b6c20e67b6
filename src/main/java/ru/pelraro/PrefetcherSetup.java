package ru.pelraro;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.ConnectionQuality;

import ru.pelraro.mailbox.BatteryStateReceiver;
import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.mailbox.content.ConnectionClassManagerWrapper;
import ru.pelraro.mailbox.content.impl.prefetch.PrefetchSignals;

/**
 * Tells the background prefetch of the data manager (set up by an earlier step) when the battery
 * runs low or recovers, when the network changes and when the connection quality changes, so it
 * prefetches only while conditions allow.
 */
class PrefetcherSetup implements MailApplication.SetUpStep {

    @Override
    public void setUp(final MailApplication application) {
        application.registerReceiver(new BatteryStateReceiver() {
            @Override
            protected void onBatteryStateChanged(BatteryState batteryState) {
                prefetchSignals(application).onBatteryStateChanged(batteryState);
            }
        }, BatteryStateReceiver.createIntentFilter());
        NetworkStateReceiver networkReceiver = new NetworkStateReceiver(application) {
            @Override
            protected void onNetworkStateChanged(NetworkState networkState) {
                prefetchSignals(application).onNetworkStateChanged(networkState);
            }
        };
        application.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        PreferenceManager.getDefaultSharedPreferences(application).registerOnSharedPreferenceChangeListener(networkReceiver);
        ConnectionClassManagerWrapper.register(new ConnectionClassManager.ConnectionClassStateChangeListener() {
            @Override
            public void onBandwidthStateChange(ConnectionQuality bandwidthState) {
                prefetchSignals(application).onConnectionQualityChanged(bandwidthState);
            }
        });
    }

    /**
     * The data manager is built on first use, after the later steps it needs (the image loader)
     * have run, so the signals are looked up as they arrive.
     */
    private static PrefetchSignals prefetchSignals(MailApplication application) {
        return application.getDataManager().getPrefetchSignals();
    }
}
