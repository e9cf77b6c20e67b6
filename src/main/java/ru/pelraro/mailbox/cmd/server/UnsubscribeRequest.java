/*
 * Sends the message ids through the base move request's params to the unsubscribe path. On success
 * it returns an empty CommandResult without reading the reply body.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.CommandResult;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Unsubscribes the user from the mailing lists the given messages ("ids") came from.
 */
@UrlPath(segments = {"api", "v1", "messages", "unsubscribe"})
@ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "UnsubscribeRequest", logLevel = Level.D)
public class UnsubscribeRequest extends BaseMoveMessageRequest<UnsubscribeRequest.Params, CommandResult> {

    public UnsubscribeRequest(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected CommandResult onPostExecuteRequest(Response response) {
        // The response is not read, so success carries no data.
        return new CommandResult();
    }

    public static class Params extends BaseMoveMessageRequest.Params {

        /**
         * Any number of ids, including none, is passed to the base params as an array.
         */
        public Params(MailboxContext mailboxContext, String... ids) {
            super(mailboxContext, ids);
        }
    }
}
