/*
 * Syncs mail filters. It first reads the login's folders from the local database, then asks the
 * server for filters. It fills in each filter's destination folder name from those folders and
 * merges the filters into the database. The server request is queued only after the folder load
 * succeeds, so a failed local read ends the sync without fetching filters.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.DbStatusChecker;
import ru.pelraro.mailbox.cmd.database.LoadFolders;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.database.MergeFilters;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.ServerCommandEmailParams;
import ru.pelraro.mailbox.cmd.server.ServerFolderSyncCommand;
import ru.pelraro.mailbox.cmd.server.ServerStatusChecker;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

public class FilterSyncCommand extends BaseCommand {

    /**
     * Filled from the local load and read by getFolderName; stays empty if the database returned a
     * null list.
     */
    private List<MailBoxFolder> folders = new ArrayList<>();

    public FilterSyncCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext,ServerFolderSyncCommand.class);
        addCommand(new LoadFolders(context, mailboxContext.getProfile().getLogin()));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext commandContext) {
        T result = super.onExecuteCommand(command, commandContext);
        // The first branch handles the local folder load; every other command whose result passes
        // the server status check and is not null is treated as carrying the filter list.
        if (command instanceof LoadFolders && DbStatusChecker.statusOK(result)) {
            AsyncDbHandler.CommonResponse statuses = (AsyncDbHandler.CommonResponse) result;
            List<MailBoxFolder> list = statuses.getList();
            folders.addAll((list == null) ? Collections.<MailBoxFolder>emptyList() : list);
            ServerCommandEmailParams commandEmailParams = new ServerCommandEmailParams(getMailboxContext());
            addCommand(new ServerFolderSyncCommand(getContext(),commandEmailParams));
        } else if (ServerStatusChecker.statusOK(result) && result != null) {
            // filters from the server: resolve destination folder names, then store them
            List<Filter> data = (List<Filter>) ((CommandStatus) result).getData();
            applyFolderNames(data);
            // Names are set on the filter objects in place, and the list is then copied for the
            // merge.
            MergeChunkToDb.MergeChunkParams params = new MergeChunkToDb.MergeChunkParams(new ArrayList<>(data), getMailboxContext().getProfile().getLogin());
            addCommand(new MergeFilters(getContext(), params));
        }
        return result;
    }

    private void applyFolderNames(List<Filter> filters) {
        for (Filter filter : filters) {
            filter.setDestFolderName(getFolderName(filter.getDestFolder()));
        }
    }

    /**
     * Linear search by id; returns null when no loaded folder matches, for example when the folder
     * list is empty.
     */
    private String getFolderName(long folderId) {
        for (MailBoxFolder folder : folders) {
            if (folder.getId() == folderId) {
                return folder.getName();
            }
        }
        return null;
    }
}
