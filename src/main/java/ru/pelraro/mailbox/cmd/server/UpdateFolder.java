/*
 * Posts the folder id and the new name as "id" and "name". Once the request succeeds it returns an
 * empty CommandResult; the reply body is not read.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.CommandResult;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Renames a folder.
 */
@UrlPath(segments = {"api", "v1", "folders", "edit"})
@ProtocolAnnotation(protocol = "TORNADO_MPOP", factory = CommandApiFactories.ApiInterfaceFactory.class)
@LogConfig(logTag = "UpdateFolder", logLevel = Level.D)
public class UpdateFolder extends PostServerRequest<UpdateFolder.Params, CommandResult> {

    public UpdateFolder(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected CommandResult onPostExecuteRequest(Response response) {
        return new CommandResult();
    }

    public static class Params extends BaseParams {

        @Param(method = HttpMethod.POST, name = "id")
        private final long mFolderId;
        @Param(method = HttpMethod.POST, name = "name")
        private final String mName;

        public Params(MailboxContext mailboxContext, long folderId, String name) {
            super(mailboxContext);
            mFolderId = folderId;
            mName = name;
        }

        @Override
        public boolean equals(Object o) {
            // Both the id and the name must match; the name of this instance is dereferenced, so
            // it must not be null.
            return super.equals(o) && mFolderId == ((Params) o).mFolderId && mName.equals(((Params) o).mName);
        }

        @Override
        public int hashCode() {
            // Folds the long into an int the way Long.hashCode does: id 5 gives 5, and id
            // 4294967296 (2^32) gives 1. The name is left out, which still keeps equal params
            // hashing alike.
            return 31 * super.hashCode() + (int) (mFolderId ^ (mFolderId >>> 32));
        }
    }
}
