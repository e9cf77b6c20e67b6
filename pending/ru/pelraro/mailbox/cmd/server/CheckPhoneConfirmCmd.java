package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Confirms with the received code that the account's phone is still the user's.
 */
@UrlPath(segments = {"api", "v1", "user", "phone", "check", "confirm"})
@LogConfig(logTag = "CheckPhoneConfirmCmd", logLevel = Level.D)
public class CheckPhoneConfirmCmd extends DeleteAccountConfirmCommand<DeleteAccountConfirmCommand.Params, CommandStatus<?>> {

    public CheckPhoneConfirmCmd(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected CommandStatus<?> onPostExecuteRequest(Response response) {
        return new CommandStatus.OK<>();
    }
}
