/*
 * Makes sure the login's folders are present. It reads them from the local database and asks the
 * transport for a server load command only when nothing comes back. A successful server answer
 * that is not NOT_MODIFIED is merged into the database. When local folders exist, no server
 * request is made.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.LoadFolders;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.database.MergeFolders;
import ru.pelraro.mailbox.cmd.server.BaseMailboxCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.ServerStatusChecker;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

public class FolderSyncCommand extends BaseMailboxCommand {

    /**
     * Kept so its result can be matched by identity, since its class is chosen by the transport.
     */
    private Command<?, ?> loadFoldersCommand;

    public FolderSyncCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
        addCommand(new LoadFolders(context, mailboxContext.getProfile().getLogin()));
    }

    @Override
    @CheckForNull
    @Nullable
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext commandContext) {
        T result = super.onExecuteCommand(command, commandContext);
        if (command instanceof LoadFolders) {
            AsyncDbHandler.CommonResponse response = (AsyncDbHandler.CommonResponse) result;

            // A null result short-circuits before response is used, so a failed read and an empty
            // or null list both trigger the server load.
            if (result == null || isEmptyList(response.getList())) {
                loadFoldersCommand = getMailboxContext().getTransport().createLoadFoldersCommand(this.mContext, getMailboxContext());
                addCommand(loadFoldersCommand);
            }
        } else if (command == loadFoldersCommand) {
            // A NOT_MODIFIED answer is skipped even if the status check accepts it, so only a
            // delivered list is merged.
            if (ServerStatusChecker.statusOK(result) && !isNotModified(result)) {
                List<MailBoxFolder> folders = ((CommandStatus.OK<List<MailBoxFolder>>) result).getData();
                MergeChunkToDb.MergeChunkParams params = new MergeChunkToDb.MergeChunkParams<>(new ArrayList<MailBoxFolder>(folders), getMailboxContext().getProfile().getLogin());
                addCommand(new MergeFolders(this.mContext, params));
            }
        }
        return result;
    }

    private static <T> boolean isEmptyList(List<T> items) {
        return items == null || items.size() == 0;
    }

    private boolean isNotModified(Object status) {
        return status instanceof CommandStatus.NOT_MODIFIED;
    }
}
