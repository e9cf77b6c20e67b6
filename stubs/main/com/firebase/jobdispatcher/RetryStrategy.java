// Stand-in for firebase-jobdispatcher's RetryStrategy (com.firebase:firebase-jobdispatcher).
package com.firebase.jobdispatcher;

/**
 * Here a strategy is only a name. The library's strategies also carry initial and maximum backoff
 * times.
 */
public final class RetryStrategy {

    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy("exponential");
    public static final RetryStrategy DEFAULT_LINEAR = new RetryStrategy("linear");

    private final String policy;

    private RetryStrategy(String policy) {
        this.policy = policy;
    }

    @Override
    public String toString() {
        return policy;
    }
}
