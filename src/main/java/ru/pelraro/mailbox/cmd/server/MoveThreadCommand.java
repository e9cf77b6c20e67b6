/*
 * Posts a move of thread representations into a folder. Request building and result handling come
 * from ThreadPostCommand, and this file adds only the folder param.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.Collection;

import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Moves whole threads into a folder.
 */
@UrlPath(segments = {"api", "v1", "m", "threads", "move"})
@ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "MoveThread", logLevel = Level.D)
public class MoveThreadCommand extends ThreadPostCommand<MoveThreadCommand.Params> {

    public MoveThreadCommand(Context context, Params params) {
        super(context, params);
    }

    public static class Params extends ThreadPostBaseParams {

        @Param(method = HttpMethod.POST, name = "folder")
        private final Long mFolderId;

        public Params(MailboxContext mailboxContext, Long folderId, Collection<MailThreadRepresentation> representations) {
            super(mailboxContext, representations);
            mFolderId = folderId;
        }

        public Long getFolderId() {
            return mFolderId;
        }

        @Override
        public boolean equals(Object o) {
            // Uses Long.equals rather than ==, because == on two boxed Longs compares references,
            // not values.
            return super.equals(o) && mFolderId.equals(((Params) o).mFolderId);
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + mFolderId.hashCode();
        }
    }
}
