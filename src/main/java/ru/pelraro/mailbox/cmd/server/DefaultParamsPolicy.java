/*
 * A CommandCallback.ParamsPolicy whose three answers are fixed when it is built and never change.
 */
package ru.pelraro.mailbox.cmd.server;

/**
 * A params policy with fixed answers.
 */
public class DefaultParamsPolicy implements CommandCallback.ParamsPolicy {

    /**
     * Final, so one instance gives the same answers to every command that shares it.
     */
    private final boolean mUserAgentEnabled;
    private final boolean mDefaultParamsEnabled;
    private final boolean mSignatureEnabled;

    /**
     * The arguments go, in order, to the user agent, default params and signature switches.
     */
    public DefaultParamsPolicy(boolean userAgentEnabled, boolean defaultParamsEnabled, boolean signatureEnabled) {
        mUserAgentEnabled = userAgentEnabled;
        mDefaultParamsEnabled = defaultParamsEnabled;
        mSignatureEnabled = signatureEnabled;
    }

    @Override
    public boolean isUserAgentEnabled() {
        return mUserAgentEnabled;
    }

    @Override
    public boolean isDefaultParamsEnabled() {
        return mDefaultParamsEnabled;
    }

    @Override
    public boolean isSignatureEnabled() {
        return mSignatureEnabled;
    }
}
