/*
 * Synchronisation of threads on push, built on SyncFoldersBaseCommand, with
 * LoadThreadsOnPushCommand as its sync task. It can be created from a mailbox context alone or
 * from explicit params and an initiator. cloneCommand, used by copy, takes the second form and
 * reuses this command's context, params and initiator. It keeps the inherited executor choice.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logCategory = "SYNC", logTag = "SyncThreadsOnPush")
public class SyncThreadsOnPushCommand extends SyncFoldersBaseCommand {
    public SyncThreadsOnPushCommand(Context context, MailboxContext aContext) {
        super(context, aContext);
    }

    public SyncThreadsOnPushCommand(Context context, LoadMailsParams params, RequestInitiator initiator) {
        super(context, params, initiator);
    }

    @Override
    protected BaseLoadMailsCommand createSyncTask(Context context, LoadMailsParams params, RequestInitiator initiator) {
        return new LoadThreadsOnPushCommand(context, params, initiator);
    }

    public SyncMailItemsCommand cloneCommand() {
        return new SyncThreadsOnPushCommand(getContext(), (LoadMailsParams) getParams(), getInitiator());
    }

    @Override
    public Object copy() {
        return cloneCommand();
    }
}
