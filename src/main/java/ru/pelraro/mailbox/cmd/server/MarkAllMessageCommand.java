/*
 * Posts a folder id, and optionally a cutoff time, to mark that folder's messages read. The
 * private constructor leaves the two markRead factories as the only way to build params: one omits
 * the time and the other sets it. The reply body is not read, and an empty result comes back.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.CommandResult;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Marks every message of a folder read, up to the time the user asked for it when that is known (later mail stays unread).
 */
@UrlPath(segments = {"api", "v1", "folders", "read"})
@ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "MarkAllMessageCommand", logLevel = Level.D)
public class MarkAllMessageCommand extends PostServerRequest<MarkAllMessageCommand.Params, CommandResult> {

    public MarkAllMessageCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected CommandResult onPostExecuteRequest(Response response) {
        return new CommandResult();
    }

    public static class Params extends BaseParams {

        @Param(method = HttpMethod.POST, name = "id")
        private final long mFolderId;
        /**
         * Boxed so it can stay null; it is null when the params come from markRead without a time.
         */
        @Param(method = HttpMethod.POST, name = "date_to")
        private final Long mMarkTime;

        /**
         * Private, so callers must pick a markRead factory and cannot mix the fields any other
         * way.
         */
        private Params(MailboxContext mailboxContext, long folderId, Long markTime) {
            super(mailboxContext);
            mFolderId = folderId;
            mMarkTime = markTime;
        }

        /**
         * Marks the folder read, i.e. clears its unread marks.
         */
        public static Params markRead(MailboxContext mailboxContext, long folderId) {
            return new Params(mailboxContext, folderId, null);
        }

        /**
         * The time is stored exactly as the caller passes it; no unit conversion is done here.
         */
        public static Params markRead(MailboxContext mailboxContext, long folderId, long markTime) {
            return new Params(mailboxContext, folderId, markTime);
        }

        public long getFolderId() {
            return mFolderId;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && mFolderId == ((Params) o).mFolderId;
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit id into an int by XOR-ing its high and low halves, as Long.hashCode
            // does; folder id 5 gives 5.
            return 31 * super.hashCode() + (int) (mFolderId ^ (mFolderId >>> 32));
        }
    }
}
