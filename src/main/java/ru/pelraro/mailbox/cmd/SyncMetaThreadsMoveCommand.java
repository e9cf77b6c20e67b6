/*
 * Pushes locally moved meta threads to the server through a command chain that grows as results
 * arrive. The constructor queues a database select of MOVE-type changes for the profile login.
 * That select's folder list becomes one MoveAllMessageCommand per folder, each moving to
 * FOLDER_ID_TRASH. Folders whose move returns OK are recorded. Once no commands remain after a
 * move, a single clear-flags command is queued for the recorded folders. The command as a whole
 * always finishes with an OK status.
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
import ru.pelraro.mailbox.cmd.server.MoveAllMessageCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

public class SyncMetaThreadsMoveCommand extends BaseMailboxCommand {

    /**
     * Holds only folders whose move returned OK, so failed folders are left out of the flag clear.
     */
    private final List<Long> movedFolderIds = new ArrayList<>();

    public SyncMetaThreadsMoveCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
        addSelectCommand();
    }

    private void addSelectCommand() {
        SelectChangedMetaThreadsDbCmd.Params params = new SelectChangedMetaThreadsDbCmd.Params(
                getMailboxContext().getProfile().getLogin(), SelectChangedMetaThreadsDbCmd.ChangeType.MOVE);
        addCommand(new SelectChangedMetaThreadsDbCmd(getContext(), params));
    }

    @Nullable
    @Override
    protected <R> R onExecuteCommand(Command<?, R> command, CommandContext context) {
        R r = super.onExecuteCommand(command, context);
        if (command instanceof SelectChangedMetaThreadsDbCmd) {
            handleSelectResult((SelectChangedMetaThreadsDbCmd) command, r);
        } else if (command instanceof MoveAllMessageCommand) {
            handleMoveResult((MoveAllMessageCommand) command, r);
        }
        return r;
    }

    private <R> void handleSelectResult(SelectChangedMetaThreadsDbCmd command, R r) {
        // A cancelled select, a null response or a null folder list queues no moves, and then the
        // clear-flags step is never reached.
        if (!command.isCancelled() && r != null) {
            AsyncDbHandler.CommonResponse<MailBoxFolder, ?> result = (AsyncDbHandler.CommonResponse<MailBoxFolder, ?>) r;
            List<MailBoxFolder> folders = result.getList();
            if (folders != null) {
                addMoveCommands(folders);
            }
        }
    }

    private void addMoveCommands(List<MailBoxFolder> folders) {
        for (MailBoxFolder folder : folders) {
            MoveAllMessageCommand.Params params = new MoveAllMessageCommand.Params(getMailboxContext(),
                    folder.getId(), MailBoxFolder.FOLDER_ID_TRASH, folder.getLocalMoveTime());
            addCommand(new MoveAllMessageCommand(getContext(), params));
        }
    }

    private <R> void handleMoveResult(MoveAllMessageCommand command, R r) {
        if (CommandStatusUtils.statusOK(r)) {
            movedFolderIds.add(command.getParams().getFolderIdFrom());
        }
        // This is checked after each move result, so the clear command is queued once, after the
        // last move. The clear command is not a MoveAllMessageCommand, so it does not trigger this
        // check again.
        if (!hasMoreCommands()) {
            addClearFlagsCommand();
        }
    }

    private void addClearFlagsCommand() {
        ClearChangesFlagMetaThreadsDbCmd.Params params = new ClearChangesFlagMetaThreadsDbCmd.Params(getLogin(),
                movedFolderIds, ClearChangesFlagMetaThreadsDbCmd.ChangeType.MOVE);
        addCommand(new ClearChangesFlagMetaThreadsDbCmd(getContext(), params));
    }

    @Override
    protected void onExecutionComplete() {
        super.onExecutionComplete();
        // The result is OK even when some moves failed; per-folder outcomes only affect which
        // flags get cleared.
        setResult(new CommandStatus.OK());
    }
}
