package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Sends the code the user got for a phone operation together with the registration token it was
 * sent under; by default it confirms deleting the account. Subclasses confirm other phone operations
 * at their own path and read the answer in {@link #onPostExecuteRequest}.
 */
@UrlPath(segments = {"api", "v1", "user", "delete", "confirm"})
@ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "DeleteAccountConfirm", logLevel = Level.D)
public abstract class DeleteAccountConfirmCommand<P extends DeleteAccountConfirmCommand.Params, R> extends PostServerRequest<P, R> {

    public DeleteAccountConfirmCommand(Context context, P params) {
        super(context, params);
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
