package ru.pelraro.util.scheduling;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.NetworkUtils;

/**
 * Runs a scheduled job for a job service: on a worker thread it checks the job's conditions
 * (network, data manager), runs the job to its end and tells the service, which then finishes
 * the platform job. A job whose conditions do not hold counts as failed, so it is retried.
 *
 * @param <T> the platform's job handle
 */
@LogConfig(logLevel = Level.D, logTag = "JobRunner")
public class JobRunner<T> {

    private static final Log LOG = Log.getLog(JobRunner.class);

    public interface Listener<T> {

        void onJobFinished(T job, boolean errorResult);
    }

    private final Context mContext;
    private final String mName;
    private final Listener<T> mListener;

    public JobRunner(Context context, String name, Listener<T> listener) {
        mContext = context;
        mName = name;
        mListener = listener;
    }

    /**
     * @return whether the job goes on after this returns; false when there are no parameters
     */
    public boolean runJob(final T job, @Nullable final JobParams params) {
        if (params == null) {
            LOG.w(mName + ": job without parameters is dropped");
            return false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                execute(job, params);
            }
        }, mName).start();
        return true;
    }

    private void execute(final T job, final JobParams params) {
        if (params.isNetworkRequired() && !NetworkUtils.isNetworkAvailable(mContext)) {
            LOG.d(params.getJob() + " cannot be started because network isn't available");
            mListener.onJobFinished(job, true);
        } else if (params.isDataManagerRequired() && !CommonDataManager.from(mContext).awaitInitialized()) {
            LOG.d(params.getJob() + " cannot be started because data manager isn't available");
            mListener.onJobFinished(job, true);
        } else {
            LOG.d("Start " + params.getJob());
            params.getJob().executeWithAwaiting(mContext, new Job.JobCallback() {
                @Override
                public void onFinished(boolean errorResult) {
                    LOG.d(params.getJob() + " was finished with " + (errorResult ? "error" : "success") + " result");
                    mListener.onJobFinished(job, errorResult);
                }
            });
        }
    }
}
