package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Starts checking that the account's phone is still the user's: the server sends a code to it and
 * answers like {@link DeleteAccountCommand}.
 */
@UrlPath(segments = {"api", "v1", "user", "phone", "check"})
@LogConfig(logTag = "CheckPhoneCmd", logLevel = Level.D)
public class CheckPhoneCmd extends DeleteAccountCommand {

    public CheckPhoneCmd(Context context, Params params) {
        super(context, params);
    }
}
