package ru.pelraro.auth.request;

import com.my.mail.R;

/**
 * The steps a sign-in's progress dialog shows while it waits for the server: each step is shown
 * for up to its timeout (seconds), then the next one; after the last the wait goes on without
 * another step.
 */
public enum ProgressStep {

    CONNECTING(10, R.string.auth_progress_message),
    SLOW_CONNECTION(20, R.string.auth_progress_slow_connection);

    private final int mTimeout;
    private final int mStrRes;

    ProgressStep(int timeout, int strRes) {
        mTimeout = timeout;
        mStrRes = strRes;
    }

    public int getTimeout() {
        return mTimeout;
    }

    public int getStrRes() {
        return mStrRes;
    }

    /** Null for the last step. */
    public ProgressStep getNextStep() {
        int next = ordinal() + 1;
        return next < values().length ? values()[next] : null;
    }
}
