package ru.pelraro.mailapp.chrometabs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.annotation.Nullable;

import java.util.List;

/**
 * Finds the browser to open a Custom Tab in: the default handler of the link when it supports
 * Custom Tabs, else the first handler that does.
 */
public final class CustomTabsHelper {

    static final String ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService";

    private CustomTabsHelper() {
    }

    /**
     * @return the package, or null when no app that handles the intent supports Custom Tabs
     */
    @Nullable
    public static String getPackageNameToUse(Context context, Intent viewIntent) {
        PackageManager packageManager = context.getPackageManager();
        ResolveInfo defaultHandler = packageManager.resolveActivity(viewIntent, 0);
        String defaultPackage = defaultHandler == null || defaultHandler.activityInfo == null
                ? null : defaultHandler.activityInfo.packageName;
        String firstSupporting = null;
        List<ResolveInfo> handlers = packageManager.queryIntentActivities(viewIntent, 0);
        for (ResolveInfo handler : handlers) {
            String packageName = handler.activityInfo.packageName;
            if (supportsCustomTabs(packageManager, packageName)) {
                if (packageName.equals(defaultPackage)) {
                    return packageName;
                }
                if (firstSupporting == null) {
                    firstSupporting = packageName;
                }
            }
        }
        return firstSupporting;
    }

    private static boolean supportsCustomTabs(PackageManager packageManager, String packageName) {
        Intent serviceIntent = new Intent(ACTION_CUSTOM_TABS_CONNECTION);
        serviceIntent.setPackage(packageName);
        return packageManager.resolveService(serviceIntent, 0) != null;
    }

    /**
     * Makes the intent that views a link, to ask who can open it.
     */
    public static class DefaultIntentFactory {

        private final Uri uri;

        private DefaultIntentFactory(Uri uri) {
            this.uri = uri;
        }

        public static DefaultIntentFactory getInstance(Uri uri) {
            return new DefaultIntentFactory(uri);
        }

        public Intent makeIntent() {
            return new Intent(Intent.ACTION_VIEW, uri);
        }
    }
}
