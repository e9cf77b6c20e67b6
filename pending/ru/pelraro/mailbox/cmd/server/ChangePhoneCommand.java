package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * First step of changing the account's phone: proves with the code sent to the current phone that
 * the user owns it, so that a new phone may be set.
 */
@UrlPath(segments = {"api", "v1", "user", "phone", "change"})
@ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "ChangePhoneCommand", logLevel = Level.D)
public class ChangePhoneCommand extends PostServerRequest<ChangePhoneCommand.Params, CommandStatus<?>> {

    public ChangePhoneCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected CommandStatus<?> onPostExecuteRequest(Response response) {
        return new CommandStatus.OK<>();
    }

    public static class Params extends BaseParams {

        @Param(method = HttpMethod.POST, name = "reg_token.value")
        private final String code;

        @Param(method = HttpMethod.POST, name = "reg_token.id")
        private final String token;

        public Params(MailboxContext mailboxContext, String code, String token) {
            super(mailboxContext);
            this.code = code;
            this.token = token;
        }
    }
}
