package ru.pelraro.mailbox.cmd;

/**
 * Allows a fixed number of retries: with a limit of 2, canRetry answers true twice, then false
 * until reset.
 */
public class RetryCounterImpl implements RetryCounter {

    private final int limit;
    private int attempts;

    public RetryCounterImpl(int limit) {
        this.limit = limit;
    }

    @Override
    public synchronized boolean canRetry() {
        if (attempts < limit) {
            attempts++;
            return true;
        }
        return false;
    }

    @Override
    public synchronized void reset() {
        attempts = 0;
    }
}
