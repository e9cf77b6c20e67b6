/*
 * Schedules jobs through Firebase JobDispatcher with the Google Play driver. Each job targets
 * UniversalFirebaseJobService and is tagged with the job id, and that tag is also what cancel
 * uses. Its extras carry the serialized parameters as bytes, and its retry strategy is mapped from
 * the job's own. A trigger window fires at exactly the delay. Periodic and network-requiring jobs
 * get extra builder settings before the job is built and handed to the dispatcher.
 */
package ru.pelraro.util.scheduling;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.JobTrigger;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.serialization.Serializer;

@LogConfig(logLevel = Level.D, logTag = "FirebaseImplJobDispatcher")
public class FirebaseJobScheduler implements JobScheduler2 {
    private static final Log LOG = Log.getLog(FirebaseJobScheduler.class);

    private final FirebaseJobDispatcher dispatcher;

    public FirebaseJobScheduler(Context context) {
        dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
    }


    @Override
    public void schedule(@NonNull JobParams jobParams) {
        com.firebase.jobdispatcher.Job.Builder  builder =  dispatcher.newJobBuilder()
                .setService(UniversalFirebaseJobService.class)
                .setTag(jobParams.getId())
                .setExtras(createBundle(jobParams))
                .setRetryStrategy(createRetryPolicy(jobParams))
                .setTrigger(createTrigger(jobParams));

        if(jobParams.isPeriodic()){
            builder.a(true);
            builder.b(true);
        }

        if (jobParams.isNetworkRequired()) {
            // 2: any network connection
            builder.setConstraints(new int[]{2});
        }

        LOG.d("Schedule job with parameters " + jobParams);
        dispatcher.a(builder.build());
    }

    @Override
    public void cancel(@NonNull String jobId) {
        dispatcher.cancel(jobId);
    }

    private Bundle createBundle(JobParams jobParams) {
        Bundle bundle = new Bundle();
        // The key must match the one UniversalFirebaseJobService reads back in its getJobParams.
        bundle.putByteArray("EXTRA_JOB_PARAMS", Serializer.serialize(jobParams));
        return bundle;
    }

    private JobTrigger createTrigger(JobParams jobParams) {
        // Start and end are both the delay, passed in seconds as the trigger takes them, so a
        // delay of 0 asks for the job to run as soon as possible.
        return Trigger.executionWindow(jobParams.getDelay(), jobParams.getDelay());
    }

    private RetryStrategy createRetryPolicy(JobParams jobParams){
        // Only LINEAR maps to the linear default. Any other value, null included, falls to the
        // exponential default.
        return jobParams.getRetryStrategy() == JobParams.RetryStrategy.LINEAR
                ? RetryStrategy.DEFAULT_LINEAR : RetryStrategy.DEFAULT_EXPONENTIAL;
    }
}
