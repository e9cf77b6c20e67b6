package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.auth.request.SendSmsCode;

/**
 * Statuses of the sign-in requests beyond the common ones.
 */
public final class AuthCommandStatus {

    private AuthCommandStatus() {
    }

    /**
     * The sign-in data (a login, a code) was refused.
     */
    public static class ERROR_INVALID_LOGIN<T> extends CommandStatus.ERROR_INVALID_LOGIN<T> {

        public ERROR_INVALID_LOGIN() {
        }

        public ERROR_INVALID_LOGIN(T data) {
            super(data);
        }
    }

    /**
     * A code was asked for too soon after the last one: the error, and the code that is still on
     * its way (its length, how long to wait, the phone it went to).
     */
    public static class ERROR_RATE_LIMIT extends CommandStatus<SendSmsCode.SendSmsError> {

        private final SendSmsCode.SmsCodeInfo mInfo;

        public ERROR_RATE_LIMIT(SendSmsCode.SendSmsError error, SendSmsCode.SmsCodeInfo info) {
            super(error);
            mInfo = info;
        }

        public SendSmsCode.SmsCodeInfo getInfo() {
            return mInfo;
        }
    }
}
