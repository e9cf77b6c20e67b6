/*
 * Turns connectivity broadcasts into a three-valued NetworkState that is passed to a subclass's
 * onNetworkStateChanged. On each broadcast that finds a connected active network, it also runs a
 * CheckNetworkCommand through the application's RequestArbiter. As a preference listener, it lets
 * the "test_network_state" setting push a state directly, without looking at the real connection.
 */
package ru.pelraro.mailbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.Nullable;

import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.CheckNetworkCommand;

public abstract class NetworkStateReceiver extends BroadcastReceiver implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String DISABLED = "disabled";

    @Override
    public void onReceive(Context context, Intent intent) {

        // getActiveNetworkInfo may return null when no network is active; the check covers that
        // case, and getNetworkState maps null to NONE.
        NetworkInfo networkInfo = getNetworkInfo(context);
        if (networkInfo != null && networkInfo.isConnected()) {

            RequestArbiter arbiter = RequestArbiter.from(context.getApplicationContext());
            new CheckNetworkCommand(context, null).execute(arbiter);
        }
        // Runs on every broadcast, connected or not, so subclasses also hear when the connection
        // is lost.
        onNetworkStateChanged(getNetworkState(context, networkInfo));
    }

    /**
     * Called with NONE, WIFI or MOBILE after each broadcast, and with the forced value when the
     * test preference changes.
     */
    protected abstract void onNetworkStateChanged(NetworkState networkState);

    public NetworkStateReceiver(Context context) {

    }

    /**
     * Null info gives NONE and TYPE_WIFI gives WIFI; any other connection type, not only cellular,
     * gives MOBILE.
     */
    public static NetworkState getNetworkState(Context context, NetworkInfo networkInfo) {
        NetworkState stateOverride = getNetworkStateOverride(context);
        if (stateOverride != null) {
            return stateOverride;
        }
        NetworkState networkState;
        if (networkInfo == null) {
            networkState = NetworkState.NONE;
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            networkState = NetworkState.WIFI;
        } else {
            networkState = NetworkState.MOBILE;
        }

        return networkState;
    }

    /**
     * Returns null, so getNetworkState always goes on to the real connection type.
     */
    @Nullable
    private static NetworkState getNetworkStateOverride(Context context) {
        return null;
    }

    @Nullable
    private static NetworkState getNetworkStateFromPref(SharedPreferences sharedPreferences) {
        String state = sharedPreferences.getString("test_network_state", DISABLED);
        // "disabled" maps to null, meaning no forced state. Any other value must be exactly WIFI,
        // MOBILE or NONE, or Enum.valueOf throws IllegalArgumentException.
        return !DISABLED.equals(state) ? Enum.valueOf(NetworkState.class, state) : null;
    }

    protected static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("test_network_state".equals(key)) {
            NetworkState networkState = getNetworkStateFromPref(sharedPreferences);
            // Setting the preference back to "disabled" yields null and sends no notification.
            if (networkState != null) {
                onNetworkStateChanged(networkState);
            }
        }
    }

    public static enum NetworkState {
        WIFI, MOBILE, NONE
    }
}
