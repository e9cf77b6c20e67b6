/*
 * Posts a request that moves a folder's messages into another folder and reports plain success.
 * The Params fields go in the POST body as id, to and date_to. onPostExecuteRequest builds an
 * empty CommandResult without reading the response, so any failure handling happens before this
 * method is reached.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.CommandResult;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Moves every message of a folder into another one, up to the time the user asked for it.
 */
@UrlPath(segments = {"api", "v1", "folders", "move_all"})
@ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "MoveAllMessageCommand", logLevel = Level.D)
public class MoveAllMessageCommand extends PostServerRequest<MoveAllMessageCommand.Params, CommandResult> {

    public MoveAllMessageCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected CommandResult onPostExecuteRequest(Response response) {
        return new CommandResult();
    }

    public static class Params extends BaseParams {

        @Param(method = HttpMethod.POST, name = "id")
        private final long mFolderIdFrom;
        @Param(method = HttpMethod.POST, name = "to")
        private final long mFolderIdTo;
        /**
         * Sent under date_to exactly as given; no unit conversion happens here.
         */
        @Param(method = HttpMethod.POST, name = "date_to")
        private final long mMoveTime;

        public Params(MailboxContext mailboxContext, long folderIdFrom, long folderIdTo, long moveTime) {
            super(mailboxContext);
            mFolderIdFrom = folderIdFrom;
            mFolderIdTo = folderIdTo;
            mMoveTime = moveTime;
        }

        public long getFolderIdFrom() {
            return mFolderIdFrom;
        }

        @Override
        public boolean equals(Object o) {
            // Equal when the base params match and both folder ids match; mMoveTime is not
            // compared, so two requests that differ only in time count as equal.
            return super.equals(o) && mFolderIdFrom == ((Params) o).mFolderIdFrom && mFolderIdTo == ((Params) o).mFolderIdTo;
        }

        @Override
        public int hashCode() {
            // Mixes only mFolderIdFrom into the base hash, folding the long's high 32 bits into
            // the low ones by XOR. Equal Params share that id, so equal objects still get equal
            // hashes.
            return 31 * super.hashCode() + (int) (mFolderIdFrom ^ (mFolderIdFrom >>> 32));
        }
    }
}
