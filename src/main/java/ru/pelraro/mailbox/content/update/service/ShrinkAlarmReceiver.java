package ru.pelraro.mailbox.content.update.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.pelraro.MailApplication;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.scheduling.JobParams;
import ru.pelraro.util.scheduling.JobScheduler2;
import ru.pelraro.utils.Locator;

/**
 * Wakes the app on the shrink schedule (daily at night, see MailApplication.enableShrinkScheduler)
 * and hands the shrink to the job scheduler, which runs it when the device lets it.
 */
@LogConfig(logLevel = Level.D, logTag = "ShrinkAlarmReceiver")
public class ShrinkAlarmReceiver extends BroadcastReceiver {

    private static final Log LOG = Log.getLog(ShrinkAlarmReceiver.class);

    private static final String ACTION_SHRINK = "ru.pelraro.mailbox.content.update.action.SHRINK";

    private Context mContext;

    /**
     * For the system, which creates the receiver to deliver the alarm.
     */
    public ShrinkAlarmReceiver() {
    }

    /**
     * For the app, which sets and cancels the alarm with it.
     */
    public ShrinkAlarmReceiver(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_SHRINK.equals(intent.getAction())) {
            LOG.i("Shrink alarm");
            Locator.from(context.getApplicationContext())
                    .locate(JobScheduler2.class)
                    .schedule(new JobParams.Builder(new ShrinkJob())
                            .setUnique()
                            .setPersisted()
                            .build());
        }
    }

    /**
     * Repeats the alarm every interval from the start time on, replacing an alarm set before.
     */
    public void setAlarm(MailApplication application, long startTimeMillis, long intervalMillis) {
        mContext = application;
        AlarmManager alarmManager = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, startTimeMillis, intervalMillis, createIntent(application));
    }

    public void cancelAlarm() {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(createIntent(mContext));
    }

    private static PendingIntent createIntent(Context context) {
        Intent intent = new Intent(context, ShrinkAlarmReceiver.class).setAction(ACTION_SHRINK);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
