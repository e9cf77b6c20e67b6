/*
 * Posts the transfer id as "id" to the path above; the reply text is the result as it stands. The
 * custom error delegate keeps the server's error object in BAD_REQUEST, so callers can read its
 * reason.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Cancels a money transfer sent with the account's mail. A transfer the server does not know, or
 * one already taken, gives BAD_REQUEST with the server's reason.
 */
@UrlPath(segments = {"api", "v1", "payment", "transaction", "cancel"})
@ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "CancelTransactionRequest", logLevel = Level.D)
public class CancelTransactionRequest extends PostServerRequest<CancelTransactionRequest.Params, Object> {

    public CancelTransactionRequest(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Object onPostExecuteRequest(Response response) {
        // The reply is not parsed; callers receive the raw text.
        return response.getText();
    }

    @Override
    protected NetworkCommand.ResponseDelegate getCustomDelegate() {
        return new ErrorDelegate() {
            @Override
            protected CommandStatus<?> onBadRequest(JSONObject error) {
                // The whole error JSON is kept in the status rather than only a code.
                return new CommandStatus.BAD_REQUEST<Object>(error);
            }
        };
    }

    public static class Params extends BaseParams {

        @Param(method = HttpMethod.POST, name = "id")
        private final String mTransactionId;

        public Params(MailboxContext mailboxContext, String transactionId) {
            super(mailboxContext);
            mTransactionId = transactionId;
        }
    }
}
