/*
 * Posts the current read and flag state of a batch of threads. The Builder collects thread
 * representations, and build passes them to Params. Params sorts each thread's server id into one
 * read list and one flag list when it is constructed, so each thread appears in exactly two of the
 * four lists. Local ids are kept alongside for the caller and for equality. The reply body is not
 * read.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mailbox.cmd.CommandResult;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Sends the read and flag state of threads as the user left them: each thread's server id goes
 * into "unread" or "read" and into "flagged" or "unflagged".
 */
@UrlPath(segments = {"api", "v1", "m", "threads", "flags"})
@ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "MarkThread", logLevel = Level.D)
public class MarkThreadCommand extends PostServerRequest<MarkThreadCommand.Params, CommandResult> {

    public MarkThreadCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected CommandResult onPostExecuteRequest(Response response) {
        return new CommandResult();
    }

    public static class Params extends BaseParams {

        /**
         * The four COLLECTION params are filled only in the constructor. With no threads, all four
         * are sent empty.
         */
        @Param(method = HttpMethod.POST, name = "unread", type = Param.Type.COLLECTION)
        private final List<String> mUnread = new ArrayList<>();
        @Param(method = HttpMethod.POST, name = "read", type = Param.Type.COLLECTION)
        private final List<String> mRead = new ArrayList<>();
        @Param(method = HttpMethod.POST, name = "flagged", type = Param.Type.COLLECTION)
        private final List<String> mFlagged = new ArrayList<>();
        @Param(method = HttpMethod.POST, name = "unflagged", type = Param.Type.COLLECTION)
        private final List<String> mUnflagged = new ArrayList<>();
        private final List<Integer> mIds = new ArrayList<>();

        /**
         * For a thread that is unread and not flagged, its server id goes to unread and unflagged.
         * What is sent is the whole current state, not just what changed.
         */
        private Params(MailboxContext mailboxContext, Collection<MailThreadRepresentation> threads) {
            super(mailboxContext);
            for (MailThreadRepresentation thread : threads) {
                mIds.add(thread.getId());
                (thread.isUnread() ? mUnread : mRead).add(thread.getMailThreadId());
                (thread.isFlagged() ? mFlagged : mUnflagged).add(thread.getMailThreadId());
            }
        }

        /**
         * @return the local ids of the threads' representations
         */
        public List<Integer> getIds() {
            // Returns the list itself, not a copy.
            return mIds;
        }

        @Override
        public boolean equals(Object o) {
            // Equality compares the local ids in order, on top of the base params' check.
            return super.equals(o) && mIds.equals(((Params) o).mIds);
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + mIds.hashCode();
        }

        public static class Builder {

            private final List<MailThreadRepresentation> mThreads = new ArrayList<>();

            public Builder add(MailThreadRepresentation thread) {
                mThreads.add(thread);
                return this;
            }

            /**
             * The builder keeps its list, so calling build again includes the same threads plus
             * any added since.
             */
            public Params build(MailboxContext mailboxContext) {
                return new Params(mailboxContext, mThreads);
            }
        }
    }
}
