/*
 * Deletes one folder by its id in a POST; only the call's success matters, because the reply body
 * is ignored.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.CommandResult;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Deletes a folder (its mail goes with it).
 */
@UrlPath(segments = {"api", "v1", "folders", "remove"})
@ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "DeleteFolder", logLevel = Level.D)
public class DeleteFolder extends PostServerRequest<DeleteFolder.Params, CommandResult> {

    public DeleteFolder(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected CommandResult onPostExecuteRequest(Response response) {
        return new CommandResult();
    }

    public static class Params extends BaseParams {

        @Param(method = HttpMethod.POST, name = "id")
        private final long mFolderId;

        public Params(MailboxContext mailboxContext, long folderId) {
            super(mailboxContext);
            mFolderId = folderId;
        }

        @Override
        public boolean equals(Object o) {
            // Equal when the base params match and the folder ids are the same.
            return super.equals(o) && mFolderId == ((Params) o).mFolderId;
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit id into an int by XOR-ing its high half into its low half, as
            // Long.hashCode does: an id of 5 hashes to 5, and 2^32 + 5 hashes to 4.
            return 31 * super.hashCode() + (int) (mFolderId ^ (mFolderId >>> 32));
        }
    }
}
