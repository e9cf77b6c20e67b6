/*
 * Bridges Firebase JobDispatcher callbacks to a JobRunner that is created lazily. onStartJob reads
 * the serialized parameters from the job's extras and hands them, together with the job, to the
 * runner, and the runner's answer becomes the result of onStartJob. When the runner reports back
 * through the listener, jobFinished releases the job, and the error flag serves as the request to
 * reschedule.
 */
package ru.pelraro.util.scheduling;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import ru.pelraro.utils.serialization.Serializer;

public class UniversalFirebaseJobService extends JobService implements JobRunner.Listener {
    private JobRunner<JobParameters> jobRunner;

    @Override
    public boolean onStartJob(JobParameters job) {
        JobParams jobParams = getJobParams(job);
        return getJobRunner().runJob(job, jobParams);
    }

    @Nullable
    private JobParams getJobParams(JobParameters job) {
        Bundle extras = job.getExtras();
        // Without extras the parameters are null, and that null is passed on to the runner.
        return extras != null ? (JobParams) Serializer.deserialize(extras.getByteArray("EXTRA_JOB_PARAMS"))
                : null;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        // Returning false means a job stopped early by the dispatcher is not retried.
        return false;
    }

    @Override
    public void onJobFinished(Object job, boolean errorResult) {
        finishJob((JobParameters) job, errorResult);
    }

    public void finishJob(JobParameters params, boolean result) {
        jobFinished(params, result);
    }

    public JobRunner<JobParameters> getJobRunner() {
        // The runner is built once per service instance and reused for later jobs on it.
        if (jobRunner == null) {
            jobRunner = new JobRunner<>(getApplicationContext(), "UniversalFirebaseJobService", this);
        }
        return jobRunner;
    }
}
