package ru.pelraro.util.scheduling;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.UUID;

/**
 * A {@link Job} with the conditions it is scheduled under. Delays and backoffs are in seconds.
 */
public class JobParams implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * How a failed job is retried: the initial and the largest wait, in seconds.
     */
    public enum RetryStrategy {
        LINEAR(30, 3600),
        EXPONENTIAL(30, 3600);

        private final int mInitialBackoff;
        private final int mMaximumBackoff;

        RetryStrategy(int initialBackoff, int maximumBackoff) {
            mInitialBackoff = initialBackoff;
            mMaximumBackoff = maximumBackoff;
        }

        public int getInitialBackoff() {
            return mInitialBackoff;
        }

        public int getMaximumBackoff() {
            return mMaximumBackoff;
        }
    }

    public static class Builder {

        private final Job mJob;
        private boolean mNetworkRequired;
        private boolean mPersisted;
        private boolean mUnique;
        private boolean mChargingRequired;
        private boolean mDeviceIdleRequired;
        private RetryStrategy mRetryStrategy = RetryStrategy.EXPONENTIAL;

        public Builder(@NonNull Job job) {
            mJob = job;
        }

        public Builder requireNetwork() {
            mNetworkRequired = true;
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            mRetryStrategy = retryStrategy;
            return this;
        }

        /**
         * The job is kept across device restarts.
         */
        public Builder setPersisted() {
            mPersisted = true;
            return this;
        }

        public Builder persist() {
            return setPersisted();
        }

        /**
         * The job gets the id of its equal jobs, so scheduling it again replaces the one already
         * scheduled instead of adding another.
         */
        public Builder setUnique() {
            mUnique = true;
            return this;
        }

        public Builder replaceExisting() {
            return setUnique();
        }

        public Builder setRequiresCharging() {
            mChargingRequired = true;
            return this;
        }

        public Builder setRequiresDeviceIdle() {
            mDeviceIdleRequired = true;
            return this;
        }

        public JobParams build() {
            return new JobParams(this);
        }
    }

    private final Job mJob;
    private final String mId;
    private final boolean mNetworkRequired;
    private final boolean mPersisted;
    private final boolean mChargingRequired;
    private final boolean mDeviceIdleRequired;
    private final RetryStrategy mRetryStrategy;

    private JobParams(Builder builder) {
        mJob = builder.mJob;
        mId = builder.mUnique ? mJob.getUniqueId() : mJob.getUniqueId() + "_" + UUID.randomUUID();
        mNetworkRequired = builder.mNetworkRequired;
        mPersisted = builder.mPersisted;
        mChargingRequired = builder.mChargingRequired;
        mDeviceIdleRequired = builder.mDeviceIdleRequired;
        mRetryStrategy = builder.mRetryStrategy;
    }

    public String getId() {
        return mId;
    }

    public Job getJob() {
        return mJob;
    }

    public boolean isNetworkRequired() {
        return mNetworkRequired;
    }

    /**
     * Every job works on the mailbox data, so it waits for the data manager.
     */
    public boolean isDataManagerRequired() {
        return true;
    }

    /**
     * Scheduled jobs run once; retries come from the retry strategy.
     */
    public boolean isPeriodic() {
        return false;
    }

    /**
     * Jobs run as soon as their conditions hold.
     */
    public int getDelay() {
        return 0;
    }

    public RetryStrategy getRetryStrategy() {
        return mRetryStrategy;
    }

    @Override
    public String toString() {
        return "JobParams{id='" + mId + "', networkRequired=" + mNetworkRequired + ", persisted=" + mPersisted
                + ", chargingRequired=" + mChargingRequired + ", deviceIdleRequired=" + mDeviceIdleRequired
                + ", retryStrategy=" + mRetryStrategy + '}';
    }
}
