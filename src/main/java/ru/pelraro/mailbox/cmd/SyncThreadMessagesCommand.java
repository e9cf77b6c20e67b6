/*
 * Synchronisation command for the messages of a thread, run on the single executor named SYNC. Its
 * sync task comes from createThreadMessagesHandler, which builds a MailsStorage. copy and
 * cloneCommand produce a new instance from the same context, params and initiator.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logCategory = "SYNC", logTag = "SyncThreadMessagesCommand")
public class SyncThreadMessagesCommand extends SyncMailItemsCommand {

    @Override
    public Object copy() {
        return cloneCommand();
    }

    public SyncThreadMessagesCommand(Context context, LoadMailsParams params, RequestInitiator initiator) {
        super(context,params, initiator);
    }

    @Override
    protected BaseLoadMailsCommand createSyncTask(Context context, LoadMailsParams params, RequestInitiator initiator) {
        return createThreadMessagesHandler(context, params, initiator);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("SYNC");
    }

    /**
     * Overridable hook for the loader, whose params are keyed by String and which yields
     * MailMessage items under a MailThread. createSyncTask returns whatever this hook builds, so a
     * subclass returning another loader changes what this sync loads.
     */
    protected LoadMailItemsCommand<MailMessage, String, MailThread> createThreadMessagesHandler(Context context,
                                                                                           LoadMailsParams<String> params,
                                                                                           RequestInitiator initiator) {
        return new MailsStorage(context, params, initiator);
    }

    public SyncMailItemsCommand cloneCommand() {
        return new SyncThreadMessagesCommand(getContext(), (LoadMailsParams) getParams(), getInitiator());
    }
}
