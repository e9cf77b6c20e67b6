/*
 * Syncs messages by running a SyncMessagesRequest as the sync task on the single-command executor
 * the context returns for "SYNC". createSyncTask delegates to createRequest, so a subclass can
 * supply a different request type without touching the task wiring. duplicate and copy rebuild the
 * command from the current context, params, initiator and cache access.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.mailbox.cmd.database.FilterMessageLoader;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "SyncMessagesCommand", logCategory = "SYNC")
public class SyncMessagesCommand extends SyncMailItemsCommand {
    public SyncMessagesCommand(Context context, LoadMailsParams<Long> params) {
        this(context, params, RequestInitiator.STANDARD, null);
    }

    public SyncMessagesCommand(Context context, LoadMailsParams params, RequestInitiator initiator, FilterMessageLoader cacheAccess) {
        super(context, params, initiator, cacheAccess);
    }

    @Override
    @NonNull
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        // Every run of this command is routed to the executor the context holds under the key
        // "SYNC".
        return context.getSingleCommandExecutor("SYNC");
    }

    protected SyncMessagesRequest createRequest(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
        return new SyncMessagesRequest(context, params, initiator);
    }

    @Override
    protected BaseLoadMailsCommand createSyncTask(Context context, LoadMailsParams params, RequestInitiator initiator) {
        return createRequest(context, params, initiator);
    }

    public SyncMailItemsCommand duplicate() {
        // Raw casts are needed because the class extends the raw SyncMailItemsCommand type; the
        // new instance receives whatever getParams() returns.
        return new SyncMessagesCommand(getContext(), (LoadMailsParams) getParams(), getInitiator(), getCacheAccess());
    }

    @Override
    public Object copy() {
        return duplicate();
    }
}
