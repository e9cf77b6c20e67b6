/*
 * Schedules jobs through the platform JobScheduler on API 26 and above. schedule builds a JobInfo
 * that points at UniversalNativeJobService and is keyed by the hash of the job id. It then applies
 * extras, timing, the network requirement and backoff in that order, and enqueues the job with a
 * work item. Cancel recomputes the same hash to find the job.
 */
package ru.pelraro.util.scheduling;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import ru.pelraro.utils.serialization.Serializer;

@RequiresApi(api = 26)
public class NativeJobScheduler implements JobScheduler2 {

    private final Context context;
    private final JobScheduler jobScheduler;

    public NativeJobScheduler(Context context) {
        this.context = context;
        jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    @Override
    public void schedule(@NonNull JobParams jobParams) {
        JobInfo.Builder builder = createBuilder(jobParams);
        putExtras(builder, jobParams);
        setTiming(builder, jobParams);
        setNetworkRequirement(builder, jobParams);
        setBackoffCriteria(builder, jobParams);

        jobScheduler.enqueue(builder.build(), new JobWorkItem(null));

    }

    @Override
    public void cancel(@NonNull String jobId) {
        jobScheduler.cancel(getJobId(jobId));
    }

    private JobInfo.Builder createBuilder(JobParams jobParams) {
        ComponentName serviceComponent = new ComponentName(context, UniversalNativeJobService.class);
        return new JobInfo.Builder(getJobId(jobParams.getId()), serviceComponent);
    }

    /**
     * Ids with equal hashes map to the same platform job, and scheduling one then replaces the
     * other.
     */
    private int getJobId(String id) {
        return id.hashCode();
    }

    private void putExtras(JobInfo.Builder builder, JobParams jobParams) {
        Bundle bundle = new Bundle();
        bundle.putByteArray("EXTRA_JOB_PARAMS", Serializer.serialize(jobParams));
        // Transient extras are not kept across a device reboot. UniversalNativeJobService reads
        // them back under the same key.
        builder.setTransientExtras(bundle);
    }

    /**
     * Only LINEAR maps to the linear policy, and every other strategy uses exponential. The
     * strategy's initial backoff is passed through unchanged.
     */
    private void setBackoffCriteria(JobInfo.Builder builder, JobParams jobParams) {
        final JobParams.RetryStrategy strategy = jobParams.getRetryStrategy();
        int nativeStrategyId;
        if (strategy == JobParams.RetryStrategy.LINEAR) {
            nativeStrategyId = JobInfo.BACKOFF_POLICY_LINEAR;
        } else {
            nativeStrategyId = JobInfo.BACKOFF_POLICY_EXPONENTIAL;
        }
        builder.setBackoffCriteria(strategy.getInitialBackoff(), nativeStrategyId);
    }

    private void setTiming(JobInfo.Builder builder, JobParams jobParams) {
        // The delay is given in seconds and turned into milliseconds, so 900 becomes 900000.
        long delay = 1000 * jobParams.getDelay();
        if (jobParams.isPeriodic()) {
            // For periodic jobs the delay is the period, with a flex of 0.
            builder.setPeriodic(delay, 0);
        } else {
            // Setting both the minimum latency and the override deadline to the same value makes a
            // one-shot job due at the delay, and the deadline lets it run then even if the network
            // constraint is not met.
            builder.setMinimumLatency(delay);
            builder.setOverrideDeadline(delay);
        }
    }

    private void setNetworkRequirement(JobInfo.Builder builder, JobParams jobParams) {
        if (jobParams.isNetworkRequired()) {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        }
    }
}
