/*
 * Runs jobs delivered by intent on the IntentService worker thread, one intent at a time. For each
 * intent it reads the serialized parameters back and holds a background lock claim for the whole
 * run. It starts the job only when the required network and data manager are ready, and treats it
 * as failed otherwise. The job runs synchronously, and its outcome decides what follows: a failed
 * one-shot job is re-armed with an alarm whose retry count goes up, and a successful delayed job
 * cancels its alarm. Alarms use the hash of the job id as request code, the same as
 * AlarmJobScheduler.
 */
package ru.pelraro.util.scheduling;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import ru.pelraro.mailapp.service.background.BackgroundLock;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.NetworkUtils;
import ru.pelraro.utils.serialization.Serializer;

@LogConfig(logLevel = Level.D, logTag = "UniversalDirectIntentJobService")
public class UniversalDirectIntentJobService extends IntentService {
    private static final Log LOG = Log.getLog(UniversalDirectIntentJobService.class);

    private final BackgroundLock lock = new BackgroundLock(true, "UniversalDirectIntentJobService");

    public UniversalDirectIntentJobService() {
        super("UniversalDirectIntentJobService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        JobParams params = getJobParams(intent);
        // A null here means the service was started without an intent, and the call is ignored.
        if (params != null) {
            runJob(intent, params);
        }
    }

    private void runJob(Intent intent, JobParams params) {
        // acquire sits inside the try so that release runs even if acquiring or dispatching
        // throws.
        BackgroundLock.Claim wakeClaim = lock.claim(getContext());
        try {
            wakeClaim.acquire();
            dispatchJob(intent, params);
        } finally {
            wakeClaim.release();
        }
    }

    private void dispatchJob(Intent intent, JobParams params) {
        if (!isNetworkReady(params)) {
            LOG.d(params.getJob() + " cannot be started because network isn't available");
            // An unmet requirement is reported as an error. For non-periodic jobs this leads to a
            // retry alarm, while the job itself never starts.
            handleFinished(intent, params, true);
        } else if (!isDataManagerReady(params)) {
            LOG.d(params.getJob() + " cannot be started because data manager isn't available");
            handleFinished(intent, params, true);
        } else {
            LOG.d("Start " + params.getJob());
            executeJob(intent, params);
        }
    }

    private boolean isDataManagerReady(JobParams params) {
        // The data manager is asked only when the job needs it, since the || short-circuits.
        return !params.isDataManagerRequired() || CommonDataManager.from(getContext()).awaitInitialized();
    }

    private boolean isNetworkReady(JobParams params) {
        return !params.isNetworkRequired() || NetworkUtils.isNetworkAvailable(getContext());
    }

    private void executeJob(final Intent intent, final JobParams params) {
        // executeWithAwaiting blocks this worker thread until the command finishes, so the wake
        // claim is not released before the job ends. The callback is observed on the main thread.
        params.getJob().executeWithAwaiting(getContext(), new Job.JobCallback() {
            @Override
            public void onFinished(boolean errorResult) {
                LOG.d(params.getJob() + " was finished with " + (errorResult ? "error" : "success") + " result");
                handleFinished(intent, params, errorResult);
            }
        });
    }

    // Periodic jobs are left alone; failed one-shot jobs are rescheduled, successful delayed ones cancel their alarm
    private void handleFinished(Intent intent, JobParams params, boolean errorResult) {
        if (!params.isPeriodic()) {
            // A delay of zero or less means the job was started directly with no alarm, so a
            // success leaves nothing to cancel.
            boolean oneTime = params.getDelay() <= 0;
            if (errorResult) {
                scheduleRetry(intent, params);
            } else if (!oneTime) {
                cancelRetry(intent, params);
            }
        }
    }

    private void scheduleRetry(Intent intent, JobParams params) {
        // The retry count lives in the intent itself. The first failure reads 0 and stores 1, and
        // later alarms carry the updated count.
        int count = intent.getIntExtra("extra_retry_count", 0);
        LOG.d(params.getJob() + " with retry count " + count  + " will be rescheduled");
        count++;
        intent.putExtra("extra_retry_count", count);
        // Setting an alarm with a matching pending intent replaces any earlier alarm for it,
        // including the repeating one from AlarmJobScheduler. FLAG_UPDATE_CURRENT makes the new
        // count extra take effect.
        getAlarmManager().set(AlarmManager.RTC_WAKEUP, computeRetryDelay(params, count),
                createPendingIntent(intent, params));
    }

    private void cancelRetry(Intent intent, JobParams startArgs) {
        getAlarmManager().cancel(createPendingIntent(intent, startArgs));
    }

    @Nullable
    public JobParams getJobParams(@Nullable Intent intent) {
        return intent != null
                ? (JobParams) Serializer.deserialize(intent.getByteArrayExtra("EXTRA_JOB_PARAMS")) : null;
    }

    private AlarmManager getAlarmManager() {
        return (AlarmManager) getSystemService(ALARM_SERVICE);
    }

    private PendingIntent createPendingIntent(Intent intent, JobParams jobParams) {
        // This request code matches the one AlarmJobScheduler uses, which is what lets cancelRetry
        // and scheduleRetry act on the original alarm.
        int requestCode = jobParams.getId().hashCode();
        return PendingIntent.getService(getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // Returns the absolute wall-clock time of the next attempt; backoff values are in seconds
    private long computeRetryDelay(JobParams params, int retryCount) {
        long delay;
        if (params.getRetryStrategy() == JobParams.RetryStrategy.LINEAR) {
            // The linear wait is the initial backoff times the retry count. With an initial
            // backoff of 30, the third retry waits 90 seconds unless the maximum is lower.
            delay = (long) JobParams.RetryStrategy.LINEAR.getInitialBackoff() * retryCount;
            if (delay > JobParams.RetryStrategy.LINEAR.getMaximumBackoff()) {
                delay = JobParams.RetryStrategy.LINEAR.getMaximumBackoff();
            }
            delay *= 1000;
        } else {
            // The exponential wait doubles each time, starting at the initial backoff. With 30,
            // retries wait 30, 60 and then 120 seconds, capped at the maximum. The constants come
            // from the enum, not from the params.
            delay = Math.round(JobParams.RetryStrategy.EXPONENTIAL.getInitialBackoff() * Math.pow(2, retryCount - 1));
            if (delay > JobParams.RetryStrategy.EXPONENTIAL.getMaximumBackoff()) {
                delay = JobParams.RetryStrategy.EXPONENTIAL.getMaximumBackoff();
            }
            delay *= 1000;
        }
        return delay + System.currentTimeMillis();
    }

    /**
     * The application context is used for the lock claim, checks and alarms.
     */
    private Context getContext() {
        return getApplicationContext();
    }
}
