package ru.pelraro.mailbox.cmd;

/**
 * Counts the attempts of a repeated action against a limit.
 */
public interface RetryCounter {

    /**
     * Takes one attempt; false once the limit is used up.
     */
    boolean canRetry();

    void reset();
}
