/*
 * Bridges platform JobService callbacks to a JobRunner created lazily, mirroring the Firebase
 * service. Parameters come from the transient extras that NativeJobScheduler sets. When the runner
 * reports completion, jobFinished passes the error flag as the reschedule request, so the backoff
 * criteria set at scheduling time apply to failed jobs.
 */
package ru.pelraro.util.scheduling;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import ru.pelraro.utils.serialization.Serializer;

@RequiresApi(api = 26)
public class  UniversalNativeJobService  extends JobService implements JobRunner.Listener<JobParameters>{
    private JobRunner<JobParameters> jobRunner;

    @Override
    public boolean onStartJob(JobParameters params) {
        JobParams jobParams = getJobParams(params);
        return getJobRunner().runJob(params, jobParams);
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a job stopped early by the system is not rescheduled.
        return false;
    }

    @Nullable
    private JobParams getJobParams(JobParameters params) {
        // A missing key yields null bytes, which go straight to deserialization.
        byte[] bytes = params.getTransientExtras().getByteArray("EXTRA_JOB_PARAMS");
        return (JobParams) Serializer.deserialize(bytes);
    }

    @Override
    public void onJobFinished(JobParameters job, boolean errorResult) {
        jobFinished(job, errorResult);
    }

    public JobRunner<JobParameters> getJobRunner() {
        if (jobRunner == null) {
            jobRunner = new JobRunner<>(getApplicationContext(), "UniversalNativeJobService", this);
        }
        return jobRunner;
    }
}
