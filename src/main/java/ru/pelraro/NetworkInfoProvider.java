package ru.pelraro;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.Nullable;

/**
 * Tells the connection-class managers which network the device is on now.
 */
public class NetworkInfoProvider {

    private final Context mContext;

    public NetworkInfoProvider(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * The active network, or null when the device is offline.
     */
    @Nullable
    public NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
