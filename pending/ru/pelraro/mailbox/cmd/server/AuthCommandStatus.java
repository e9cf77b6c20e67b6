package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.auth.request.SendSmsCode;

/**
 * The statuses of the sign-in requests: those of every command (OK, ERROR, ERROR_INVALID_LOGIN, ...)
 * and the ones only sign-in has.
 */
public class AuthCommandStatus<T> extends CommandStatus<T> {

    /**
     * The server sends no new code yet, as one was sent too recently: the error says why and the
     * info tells about the code already sent (its length, when a new one may be asked for).
     */
    public static class ERROR_RATE_LIMIT extends CommandStatus.ERROR<SendSmsCode.SendSmsError> {

        private final SendSmsCode.SmsCodeInfo info;

        public ERROR_RATE_LIMIT(SendSmsCode.SendSmsError error, SendSmsCode.SmsCodeInfo info) {
            super(error);
            this.info = info;
        }

        public SendSmsCode.SmsCodeInfo getInfo() {
            return info;
        }
    }
}
