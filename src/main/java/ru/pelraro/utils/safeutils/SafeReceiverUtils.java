/*
 * Each method wraps one Context call in a SafeQuery whose argument is the receiver, with the
 * filter captured by the anonymous class. Nothing is registered or unregistered until the returned
 * call is executed.
 */
package ru.pelraro.utils.safeutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Registers and unregisters broadcast receivers as {@link SafeCall}s, so unregistering a receiver
 * that is not registered does not throw.
 */
public class SafeReceiverUtils {

    private final Context mContext;

    private SafeReceiverUtils(Context context) {
        mContext = context;
    }

    public static SafeReceiverUtils from(Context context) {
        return new SafeReceiverUtils(context);
    }

    public SafeCall<Intent> registerReceiver(BroadcastReceiver receiver, final IntentFilter filter) {
        return new SafeQuery<Intent, BroadcastReceiver>(receiver) {
            @Override
            protected Intent query(BroadcastReceiver argument) {
                // Returns the matching sticky intent, or null when there is none.
                return mContext.registerReceiver(argument, filter);
            }
        };
    }

    public SafeCall<Void> unregisterReceiver(BroadcastReceiver receiver) {
        return new SafeQuery<Void, BroadcastReceiver>(receiver) {
            @Override
            protected Void query(BroadcastReceiver argument) {
                // Throws IllegalArgumentException for a receiver that is not registered; SafeQuery
                // logs it and returns the default.
                mContext.unregisterReceiver(argument);
                return null;
            }
        };
    }
}
