/*
 * Derives a connection quality from the type and subtype of the active network rather than from
 * measured traffic. start first sets the quality from the current active network and then
 * registers a receiver for connectivity broadcasts. Each broadcast recomputes the quality through
 * qualityOf, and stop unregisters the receiver.
 */
package ru.pelraro;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.facebook.network.connectionclass.ConnectionQuality;

import ru.pelraro.utils.safeutils.SafeReceiverUtils;

class BroadcastConnectionClassManager extends MailRuConnectionClassManager {
    /**
     * A null network info in a broadcast means there is no usable network, so the quality drops to
     * UNKNOWN instead of keeping the previous value.
     */
    private final NetworkStateChangeReceiver receiver = new NetworkStateChangeReceiver(new NetworkStateListener() {
        @Override
        public void onNetworkStateChanged(NetworkInfo info) {
            ConnectionQuality quality = ConnectionQuality.UNKNOWN;
            if(info != null) {
                quality = qualityOf(info);
            }
            setConnectionQuality(quality);
        }
    });

    protected BroadcastConnectionClassManager(Context context, NetworkInfoProvider applicationConstants) {
        super(context, applicationConstants);
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        SafeReceiverUtils.from(getContext())
                .registerReceiver(receiver, filter)
                .execute();
    }

    private void unregisterReceiver() {
        SafeReceiverUtils.from(getContext())
                .unregisterReceiver(receiver)
                .execute();
    }

    /**
     * Unlike the broadcast path, a null active network here leaves the current quality untouched.
     */
    private void updateFromNetworkInfo() {
        NetworkInfo info = getActiveNetworkInfo();
        if (info != null) {
            setConnectionQuality(qualityOf(info));
        }
    }

    /**
     * Mobile subtypes map from fastest to slowest: LTE is EXCELLENT, the HSPA family is GOOD, EDGE
     * is MODERATE and GPRS is POOR. Anything else falls through, such as Wi-Fi or another mobile
     * subtype. A network that is connected or connecting then counts as MODERATE, otherwise
     * UNKNOWN.
     */
    private ConnectionQuality qualityOf(NetworkInfo info) {
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            int networkType = info.getSubtype();
            if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                return ConnectionQuality.EXCELLENT;
            } else if (networkType == TelephonyManager.NETWORK_TYPE_HSPA
                    || networkType == TelephonyManager.NETWORK_TYPE_HSDPA
                    || networkType == TelephonyManager.NETWORK_TYPE_HSUPA) {
                return ConnectionQuality.GOOD;
            } else if (networkType == TelephonyManager.NETWORK_TYPE_EDGE) {
                return ConnectionQuality.MODERATE;
            } else if (networkType == TelephonyManager.NETWORK_TYPE_GPRS) {
                return ConnectionQuality.POOR;
            }
        }
        return info.isConnectedOrConnecting() ?
                ConnectionQuality.MODERATE : ConnectionQuality.UNKNOWN;
    }

    @Override
    public void start() {
        // Setting the quality first gives a value before the first broadcast arrives.
        updateFromNetworkInfo();
        registerReceiver();
    }

    @Override
    public void stop() {
        unregisterReceiver();
    }
}
