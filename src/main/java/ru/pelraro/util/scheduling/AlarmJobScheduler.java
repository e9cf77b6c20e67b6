/*
 * Schedules jobs with alarms or by starting a service right away. The job parameters are
 * serialized into an intent aimed at UniversalDirectIntentJobService. A positive delay registers
 * an inexact repeating alarm that fires every delay seconds, and a delay of zero or less starts
 * the service now. Cancel rebuilds a pending intent with the same target and request code, so it
 * matches the alarm set earlier.
 */
package ru.pelraro.util.scheduling;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import ru.pelraro.utils.serialization.Serializer;

public class AlarmJobScheduler implements JobScheduler2{
    private final Context context;

    public AlarmJobScheduler(Context context) {
        this.context = context;
    }

    @Override
    public void schedule(@NonNull JobParams jobParams) {
        Intent intent = createIntent();
        putParams(intent, jobParams);
        if (jobParams.getDelay() > 0) {
            // The first trigger is the current time and the interval is the delay in seconds
            // turned into milliseconds, so a delay of 60 gives 60000.
            getAlarmManager().setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 1000 * jobParams.getDelay(),
                    createPendingIntent(intent,  jobParams.getId()));
        } else {
            context.startService(intent);
        }
    }

    @Override
    public void cancel(@NonNull String jobId) {
        // This intent has no extras, but pending intents are matched without regard to extras, so
        // the service and the request code are enough to find the alarm.
        getAlarmManager().cancel(createPendingIntent(createIntent(), jobId));
    }

    private Intent createIntent() {
        return new Intent(context, UniversalDirectIntentJobService.class);
    }

    private void putParams(Intent intent, JobParams jobParams) {
        intent.putExtra("EXTRA_JOB_PARAMS", Serializer.serialize(jobParams));
    }

    private PendingIntent createPendingIntent(Intent intent, String jobId) {
        // Two ids with equal hashes share one pending intent, and FLAG_UPDATE_CURRENT then
        // overwrites the extras of the first.
        int requestCode = jobId.hashCode();
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private AlarmManager getAlarmManager() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
}
