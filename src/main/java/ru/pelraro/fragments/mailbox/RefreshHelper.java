package ru.pelraro.fragments.mailbox;

import android.content.Context;

import ru.pelraro.utils.NetworkUtils;

/**
 * Whether pulling the mail list down can refresh it from the server now.
 */
public final class RefreshHelper {

    private RefreshHelper() {
    }

    public static boolean canRefresh(Context context) {
        return NetworkUtils.isNetworkAvailable(context);
    }
}
