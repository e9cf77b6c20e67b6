package ru.pelraro.auth.request;

import com.my.mail.R;

/**
 * The steps a sign-in request shows while it waits for the server: each step's text is shown
 * for at most its timeout (in seconds), then the next step follows; the last step has none.
 */
public enum ProgressStep {

    WAITING_SLOW_NETWORK(R.string.auth_progress_slow_network, 20, null),
    CONNECTING(R.string.auth_progress_connecting, 10, WAITING_SLOW_NETWORK);

    private final int strRes;
    private final long timeout;
    private final ProgressStep nextStep;

    ProgressStep(int strRes, long timeout, ProgressStep nextStep) {
        this.strRes = strRes;
        this.timeout = timeout;
        this.nextStep = nextStep;
    }

    public int getStrRes() {
        return strRes;
    }

    public long getTimeout() {
        return timeout;
    }

    public ProgressStep getNextStep() {
        return nextStep;
    }
}
