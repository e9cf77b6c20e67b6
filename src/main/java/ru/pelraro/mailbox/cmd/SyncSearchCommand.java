/*
 * Synchronisation command for search results that runs on the single executor named SYNC. Its sync
 * task loads search results using the page size that ConfigurationRepository returns for the
 * command's context.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logCategory = "SYNC", logTag = "SyncSearchCommand")
public class SyncSearchCommand extends SyncMailItemsCommand {

    @Override
    public Object copy() {
        return cloneCommand();
    }

    public SyncSearchCommand(Context context, LoadMailsParams params, RequestInitiator initiator) {
        super(context,params, initiator);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("SYNC");
    }

    @Override
    protected BaseLoadMailsCommand createSyncTask(Context context, LoadMailsParams params, RequestInitiator initiator) {
        return new LoadSearchResultsCommand(context, params, ru.pelraro.config.ConfigurationRepository.from(getContext()).getPageSize(), initiator);
    }

    /**
     * copy returns this; the new command is built from this command's context, params and
     * initiator.
     */
    public SyncMailItemsCommand cloneCommand() {
        return new SyncSearchCommand(getContext(), (LoadMailsParams) getParams(), getInitiator());
    }
}
