// Stand-in for firebase-jobdispatcher's Job (com.firebase:firebase-jobdispatcher): the description
// of a job for the dispatcher.
package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * In the library a Job also carries its service, tag, trigger, retry strategy and constraints.
 * Here the builder drops all of them and keeps only the extras.
 */
public final class Job implements JobParameters {

    private final Bundle extras;

    private Job(Bundle extras) {
        this.extras = extras;
    }

    @Override
    public Bundle getExtras() {
        return extras;
    }

    public static final class Builder {

        private Bundle extras;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            return this;
        }

        public Builder setTag(String tag) {
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            return this;
        }

        public Builder setTrigger(JobTrigger trigger) {
            return this;
        }

        /**
         * The SDK's obfuscated {@code setRecurring(boolean)}.
         */
        public Builder a(boolean recurring) {
            return this;
        }

        /**
         * The SDK's obfuscated {@code setReplaceCurrent(boolean)}.
         */
        public Builder b(boolean replaceCurrent) {
            return this;
        }

        public Builder setConstraints(int... constraints) {
            return this;
        }

        public Job build() {
            return new Job(extras);
        }
    }
}
