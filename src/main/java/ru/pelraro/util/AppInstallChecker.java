/*
 * Tests whether a package is installed by asking PackageManager for its info and treating
 * NameNotFoundException as absent.
 */
package ru.pelraro.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether apps the ads depend on are installed.
 */
public class AppInstallChecker {

    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    private final Context mContext;

    public AppInstallChecker(Context context) {
        // Keeping the application context means the checker never holds on to the caller's
        // activity.
        mContext = context.getApplicationContext();
    }

    public boolean isFacebookInstalled() {
        try {
            mContext.getPackageManager().getPackageInfo(FACEBOOK_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
