package ru.pelraro.ctrl;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.my.mail.R;

/**
 * The home screen widget: the unread count of the accounts that {@link AppWidgetHelper} keeps,
 * opening the app when tapped. It is redrawn whenever the helper changes the count; with no count
 * kept (no account) it shows none.
 */
public class UnreadCounterWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        int count = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(AppWidgetHelper.PREFS_KEY_WIDGET_COUNTER, 0);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_unread_counter);
        views.setTextViewText(R.id.widget_unread_counter, count > 0 ? String.valueOf(count) : "");
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (open != null) {
            views.setOnClickPendingIntent(R.id.widget_unread_counter,
                    PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}
