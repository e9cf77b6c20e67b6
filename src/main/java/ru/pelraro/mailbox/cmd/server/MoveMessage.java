/*
 * Posts a move of the given message ids into a target folder and returns an empty CommandResult on
 * success. The base Params carries the ids, and this Params adds only the folder. A custom
 * delegate replaces the default bad-request handling with a status parsed from the error object.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.CommandResult;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Moves messages into a folder ("folder"). A 400 reply names the message or folder that does not
 * exist.
 */
@UrlPath(segments = {"api", "v1", "messages", "move"})
@ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "MoveMessage", logLevel = Level.D)
public class MoveMessage extends BaseMoveMessageRequest<MoveMessage.Params, CommandResult> {

    public MoveMessage(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected CommandResult onPostExecuteRequest(Response response) {
        return new CommandResult();
    }

    @Override
    protected ResponseDelegate getCustomDelegate() {
        // Only onBadRequest is overridden; every other outcome keeps DefaultDelegate's behaviour.
        return new DefaultDelegate() {
            @Override
            protected CommandStatus<?> onBadRequest(JSONObject error) {
                // The returned status is built from the error object alone, not from the rest of
                // the response.
                return StatusParser.parseStatus(error);
            }
        };
    }

    public static class Params extends BaseMoveMessageRequest.Params {

        @Param(method = HttpMethod.POST, name = "folder")
        private final long mFolderIdTo;

        /**
         * The ids are varargs, so one message or many go through this single constructor.
         */
        public Params(MailboxContext mailboxContext, long folderIdTo, String... ids) {
            super(mailboxContext, ids);
            mFolderIdTo = folderIdTo;
        }

        public long getFolderIdTo() {
            return mFolderIdTo;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && mFolderIdTo == ((Params) o).mFolderIdTo;
        }

        @Override
        public int hashCode() {
            // Base hash combined with the folder id, whose long is folded to an int by XOR of its
            // two 32-bit halves.
            return 31 * super.hashCode() + (int) (mFolderIdTo ^ (mFolderIdTo >>> 32));
        }
    }
}
