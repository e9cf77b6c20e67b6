package ru.pelraro.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Permission and installed-app checks.
 */
public final class PermissionUtils {

    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    private PermissionUtils() {
    }

    public static boolean hasContactsPermission(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isPlayStoreAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PLAY_STORE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
