/*
 * Moves messages to another folder in the local database as a sequence of child commands, and
 * reports a status holding undo data gathered from them. The constructor queues an optional folder
 * lookup, the move itself and an update of the folder's stored message id. onExecuteCommand checks
 * each child's response as it completes. A missing target folder stops the sequence with a
 * folder-not-exist error.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.Arrays;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.database.LoadFolderDirect;
import ru.pelraro.mailbox.cmd.database.UndoEntry;
import ru.pelraro.mailbox.cmd.database.UndoParams;
import ru.pelraro.mailbox.cmd.database.UpdateFolderLastMessageId;
import ru.pelraro.mailbox.cmd.database.UpdateMailMessageMove;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.cmd.server.BaseMailboxCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "UpdateMoveFlag")
public class UpdateMoveFlagCommand extends BaseMailboxCommand {

    private static final Log LOG = Log.getLog(UpdateMoveFlagCommand.class);

    /**
     * Shared across children: entries from every successful response are appended, and each OK
     * result carries this same object.
     */
    private final UndoParams undoParams = new UndoParams();
    private final long folderId;

    public UpdateMoveFlagCommand(final Context context, final MailboxContext aContext,
                                 final long folderId, final int srcFolderId, final String[] ids) {
        this(context, aContext, folderId, ids,
                new UpdateMailMessageMove(context, new UpdateMailMessageMove.Params(aContext, folderId, srcFolderId, ids)));
    }

    public UpdateMoveFlagCommand(final Context context, final MailboxContext aContext, final long folderId,
                                 final String[] ids, UpdateMailMessageMove updateMailMessageMove) {
        super(context, aContext);
        this.folderId = folderId;
        // A folder id of -1 skips the existence lookup, so no folder-not-exist error can occur.
        if (folderId != -1L) {
            addCommand(new LoadFolderDirect(context,
                    new AccountIdParams<Long>(folderId, aContext.getProfile().getLogin())));
        }
        addCommand(updateMailMessageMove);
        // Sorts the caller's array in place in string order; for example, {"9", "12"} becomes
        // {"12", "9"}, so "12" is passed on. An empty array throws ArrayIndexOutOfBoundsException
        // at ids[0].
        Arrays.sort(ids);
        String lastMessageId = ids[0];
        addCommand(new UpdateFolderLastMessageId(context, new UpdateFolderLastMessageId.Params(aContext, folderId, lastMessageId, false)));
    }

    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext context) {
        T result = super.onExecuteCommand(command, context);
        // A lookup response with no object means the folder is absent; the remaining queued
        // commands are removed so no move is attempted.
        if (command instanceof LoadFolderDirect && result instanceof AsyncDbHandler.CommonResponse
                && ((AsyncDbHandler.CommonResponse) result).getObj() == null) {
            removeAllCommands();
            setResult(new MailCommandStatus.ERROR_FOLDER_NOT_EXIST(folderId));
        } else {
            if (result instanceof AsyncDbHandler.CommonResponse) {
                AsyncDbHandler.CommonResponse response = (AsyncDbHandler.CommonResponse) result;
                if (DatabaseCommand.statusOK(response)) {
                    // A successful folder lookup also reaches this branch and is reported as OK
                    // with whatever undo entries have been gathered so far.
                    UndoParams undo = response.getUndoHolder();
                    if (undo != null) {
                        for (UndoEntry it : undo.getEntries()) {
                            undoParams.add(it);
                        }
                    }
                    CommandStatus.OK<UndoParams> ok = new CommandStatus.OK<UndoParams>(undoParams);
                    setResult(ok);
                    result = (T) ok;
                } else {
                    CommandStatus.ERROR errorResult = new CommandStatus.ERROR<>(response.getError());
                    setResult(errorResult);
                    result = (T) errorResult;
                }
            }
        }
        return result;
    }
}
