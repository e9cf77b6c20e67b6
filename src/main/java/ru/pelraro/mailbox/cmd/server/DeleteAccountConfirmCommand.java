package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONObject;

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

    /**
     * A code the server refuses ("reg_token.value") or a token it no longer knows ("reg_token")
     * comes back as the server's error name with the text shown for it.
     */
    @Override
    protected ResponseDelegate getCustomDelegate() {
        return new DefaultDelegate() {
            @Override
            protected CommandStatus<?> onBadRequest(JSONObject error) {
                if (error.has("reg_token.value")) {
                    return new CommandStatus.ERROR<>(new ServerErrors.ErrorInfo("invalid_code", com.my.mail.R.string.invalid_code));
                }
                if (error.has("reg_token")) {
                    return new CommandStatus.ERROR<>(new ServerErrors.ErrorInfo("invalid_token", com.my.mail.R.string.unable_to_complete_request));
                }
                return super.onBadRequest(error);
            }
        };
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
