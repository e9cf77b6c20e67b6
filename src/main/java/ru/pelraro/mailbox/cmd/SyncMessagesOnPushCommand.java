/*
 * Push-triggered variant of the folder sync. It keeps the SyncFoldersBaseCommand executor but runs
 * a SyncOnPushRequest as its sync task. SyncOnPushRequest is exactly the source type that
 * SyncFoldersResultHandler checks for before recording folder ids and reloading meta thread
 * folders. duplicate and copy rebuild the command from the current context, params, initiator and
 * cache access.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.database.FilterMessageLoader;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "SyncMessagesOnPush", logCategory = "SYNC")
public class SyncMessagesOnPushCommand extends SyncFoldersBaseCommand {

    public SyncMessagesOnPushCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
    }

    public SyncMessagesOnPushCommand(Context context, LoadMailsParams params, RequestInitiator initiator, FilterMessageLoader filterMessageLoader) {
        super(context, params, initiator, filterMessageLoader);
    }

    @Override
    protected BaseLoadMailsCommand createSyncTask(Context context, LoadMailsParams params, RequestInitiator initiator) {
        return new SyncOnPushRequest(context, params, initiator);
    }

    public SyncMailItemsCommand duplicate() {
        return new SyncMessagesOnPushCommand(getContext(), (LoadMailsParams) getParams(), getInitiator(), getCacheAccess());
    }

    @Override
    public Object copy() {
        return duplicate();
    }
}
