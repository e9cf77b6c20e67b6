/*
 * Supplies the device readings a prefetch state checks. PrefetcherState.isReady reads battery,
 * network and connection quality, and loading waits while any of them is at its worst value.
 */
package ru.pelraro.mailbox.content.impl.prefetch;

import com.facebook.network.connectionclass.ConnectionQuality;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.BatteryStateReceiver;
import ru.pelraro.mailbox.NetworkStateReceiver;

/**
 * The device conditions a prefetch state checks before it starts loading.
 */
public interface PrefetcherEnvironment {

    BatteryStateReceiver.BatteryState getBatteryState();

    NetworkStateReceiver.NetworkState getNetworkState();

    ConnectionQuality getConnectionQuality();

    /**
     * isReady does not read this value. Only the other three getters decide whether loading may
     * start.
     */
    BaseSettingsActivity.PrefetchAttach getAttachPrefetchState();
}
