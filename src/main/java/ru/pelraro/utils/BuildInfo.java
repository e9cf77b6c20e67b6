package ru.pelraro.utils;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

/**
 * What the running platform allows, and the window flags that depend on it.
 */
public final class BuildInfo {

    private BuildInfo() {
    }

    /**
     * The platform's SDK level.
     */
    public static int current() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Whether background apps may not start services (Android 8 and later), so services are
     * started in the foreground.
     */
    public static boolean isBackgroundStartRestricted() {
        return current() >= Build.VERSION_CODES.O;
    }

    /**
     * With the flag set the window cannot be captured in screenshots and shows blank in recent
     * apps.
     */
    public static void setSecureFlag(Activity activity, boolean secure) {
        if (secure) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    public static void setScreenshotsBlocked(Activity activity, boolean blocked) {
        setSecureFlag(activity, blocked);
    }
}
