package ru.pelraro.ctrl;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Keeps the unread counter the app's home screen widgets show (in the default preferences) and
 * asks the app's widgets to redraw when it changes.
 */
public final class AppWidgetHelper {

    static final String PREFS_KEY_WIDGET_COUNTER = "prefs_key_widget_unread_counter";

    private AppWidgetHelper() {
    }

    public static void setWidgetCounter(Context context, int count) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(PREFS_KEY_WIDGET_COUNTER, count).apply();
        updateWidgets(context);
    }

    /**
     * Clears the counter (no account left to count for).
     */
    public static void resetWidget(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove(PREFS_KEY_WIDGET_COUNTER).apply();
        updateWidgets(context);
    }

    private static void updateWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) {
            return;
        }
        for (AppWidgetProviderInfo info : manager.getInstalledProviders()) {
            if (!context.getPackageName().equals(info.provider.getPackageName())) {
                continue;
            }
            int[] ids = manager.getAppWidgetIds(info.provider);
            if (ids.length > 0) {
                context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                        .setComponent(info.provider)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
            }
        }
    }
}
