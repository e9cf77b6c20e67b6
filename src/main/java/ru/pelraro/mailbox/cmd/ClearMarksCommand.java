/*
 * Pushes locally changed read marks of meta-thread folders to the server, then clears the change
 * flags of those folders. The constructor queues a database select of folders with MARK changes
 * for the profile's login. Its result queues one mark-read command per folder, and each successful
 * mark records the folder id. Once the last queued command has run, a single database command
 * clears the MARK flags of the recorded ids, and completion always sets the result to OK.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.metathreads.ClearChangesFlagMetaThreadsDbCmd;
import ru.pelraro.mailbox.cmd.database.metathreads.SelectChangedMetaThreadsDbCmd;
import ru.pelraro.mailbox.cmd.server.BaseMailboxCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.cmd.server.MarkAllMessageCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Sends the mark changes of meta-thread folders to the server and then clears their change flags.
 *
 */
public class ClearMarksCommand extends BaseMailboxCommand {

    /**
     * Ids of folders whose mark-read request returned OK. Only these get their change flags
     * cleared, so a folder whose request failed keeps its flag: if folders 3 and 7 are marked and
     * 7 fails, the clear runs for [3].
     */
    private final List<Long> markedFolderIds = new ArrayList<>();

    public ClearMarksCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
        queryChangedMetaThreads();
    }

    private void queryChangedMetaThreads() {
        SelectChangedMetaThreadsDbCmd.Params params = new SelectChangedMetaThreadsDbCmd.Params
                (getMailboxContext().getProfile().getLogin(), SelectChangedMetaThreadsDbCmd.ChangeType.MARK);
        addCommand(new SelectChangedMetaThreadsDbCmd(getContext(), params));
    }

    @Nullable
    @Override
    protected <R> R onExecuteCommand(Command<?, R> cmd, CommandContext executor) {
        // The base call runs the sub-command first, so the handlers below react to a finished
        // command and its result.
        R responseResult = super.onExecuteCommand(cmd, executor);
        if (cmd instanceof SelectChangedMetaThreadsDbCmd) {
            handleChangedMetaThreads((SelectChangedMetaThreadsDbCmd) cmd, responseResult);
        } else if (cmd instanceof MarkAllMessageCommand) {
            handleMarkResult((MarkAllMessageCommand) cmd, responseResult);
        }
        return responseResult;
    }

    private <R> void handleChangedMetaThreads(SelectChangedMetaThreadsDbCmd cmd, R response) {
        // A cancelled select or a null response queues no mark commands, and then no clear command
        // is queued either, since handleMarkResult never runs.
        if (!cmd.isCancelled() && response != null) {
            AsyncDbHandler.CommonResponse r = (AsyncDbHandler.CommonResponse)response;
            List<MailBoxFolder> data = r.getList();
            if (data != null) {
                // Each changed folder is marked read on the server up to its local mark time.
                markFoldersRead(data);
            }
        }
    }

    private void markFoldersRead(List<MailBoxFolder> data) {
        for (MailBoxFolder folder : data) {
            MarkAllMessageCommand.Params params = MarkAllMessageCommand.Params.markRead(getMailboxContext(), folder
                    .getId(), folder.getLocalMarkTime());
            addCommand(new MarkAllMessageCommand(getContext(), params));
        }
    }

    private <R> void handleMarkResult(MarkAllMessageCommand cmd, R result) {
        if (CommandStatusUtils.statusOK(result)) {
            final MarkAllMessageCommand.Params params = cmd.getParams();
            markedFolderIds.add(params.getFolderId());
        }
        // This is checked after each mark result, and the clear is queued only once the queue is
        // empty, so it is built after every mark outcome has been recorded.
        if (!hasMoreCommands()) {
            clearChangeFlags();
        }
    }

    private void clearChangeFlags() {
        ClearChangesFlagMetaThreadsDbCmd.Params params = new ClearChangesFlagMetaThreadsDbCmd.Params
                (
                        getLogin(),
                        markedFolderIds,
                        ClearChangesFlagMetaThreadsDbCmd.ChangeType.MARK
                );
        addCommand(new ClearChangesFlagMetaThreadsDbCmd(getContext(), params));
    }

    @Override
    protected void onExecutionComplete() {
        // OK is set regardless of how the mark or clear commands ended.
        super.onExecutionComplete();
        setResult(new CommandStatus.OK());
    }
}
