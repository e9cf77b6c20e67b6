package ru.pelraro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import ru.pelraro.util.analytics.NetworkAnalyticsService;

/**
 * Starts the {@link NetworkAnalyticsService} with its "init" command, which makes it sample the
 * connection quality of each source for the network statistics, and sets the daily alarm that
 * gives it its "com.my.mail.send_stats" command, which reports the time spent in each quality.
 */
class NetworkStatsSetup implements MailApplication.SetUpStep {

    @Override
    public void setUp(MailApplication application) {
        application.startService(new Intent(application, NetworkAnalyticsService.class).setAction("init"));
        PendingIntent sendStats = PendingIntent.getService(application, 0,
                new Intent(application, NetworkAnalyticsService.class).setAction("com.my.mail.send_stats"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, sendStats);
    }
}
