/*
 * Synchronisation command for mail threads, run on the single executor named SYNC. Its sync task
 * is the LoadThreadsCommand built by createThreadsHandler, which yields MailThread items keyed by
 * Long under a MailBoxFolder. The remaining overrides keep the inherited behaviour and only add
 * logging around execution, result setting and cancellation.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logCategory = "SYNC", logTag = "SyncThreadsCommand")
public class SyncThreadsCommand extends SyncMailItemsCommand {

    private static final Log LOG = Log.getLog(SyncThreadsCommand.class);

    @Override
    public Object copy() {
        return cloneCommand();
    }

    public SyncThreadsCommand(Context context, LoadMailsParams params, RequestInitiator initiator) {
        super(context,params, initiator);
    }

    @Override
    protected BaseLoadMailsCommand createSyncTask(Context context, LoadMailsParams params, RequestInitiator initiator) {
        return createThreadsHandler(context, params, initiator);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("SYNC");
    }

    /**
     * Overridable hook: a subclass can return another loader with the same type parameters to
     * change what this sync loads.
     */
    protected LoadMailItemsCommand<MailThread, Long, MailBoxFolder> createThreadsHandler(
            Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
        return new LoadThreadsCommand(context, params, initiator);
    }

    public SyncMailItemsCommand cloneCommand() {
        return new SyncThreadsCommand(getContext(), (LoadMailsParams) getParams(), getInitiator());
    }

    @Override
    protected CommandStatus<?> onExecute(CommandContext context) {
        CommandStatus<?> status = super.onExecute(context);
        // A null status is logged as a warning but still returned unchanged.
        if (status == null) {
            LOG.w("Status is null");
        }

        return status;
    }

    @Override
    protected synchronized void setResult(CommandStatus result) {
        super.setResult(result);
        LOG.d("Setting result " + result);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        LOG.w("Canceled");
    }
}
