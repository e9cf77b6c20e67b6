/*
 * Wraps database commands and turns each raw AsyncDbHandler.CommonResponse into a CommandStatus,
 * which it both stores with setResult and returns. The cases are checked in this order. A
 * cancelled command gives CANCELLED. A response with no error gives OK carrying the undo
 * parameters. A FolderAccessException gives FOLDER_ACCESS_DENIED with the inaccessible folder's
 * id. Any other throwable gives ERROR wrapping it.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.database.UndoParams;
import ru.pelraro.mailbox.cmd.server.BaseMailboxCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.FolderAccess;
import ru.pelraro.mailbox.content.MailboxContext;

public class DatabaseFolderAccessCommand extends BaseMailboxCommand {

    public DatabaseFolderAccessCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
    }


    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext context) {
        CommandStatus<?> status;
        T result = super.onExecuteCommand(command, context);
        // Any child that is not a DatabaseCommand ends execution with IllegalArgumentException.
        if (!(command instanceof DatabaseCommand)) {
            throw new IllegalArgumentException("DatabaseFolderAccessCommand can be used only for wrap DatabaseCommandBase");
        }
        // Cancellation is checked before the cast so that a cancelled command's result is never
        // read as a response.
        if (command.isCancelled()) {
            status = new CommandStatus.CANCELLED();
            setResult(status);
            return (T) status;
        }
        // The cast assumes every DatabaseCommand result is a CommonResponse. Any other type throws
        // ClassCastException here.
        AsyncDbHandler.CommonResponse response = (AsyncDbHandler.CommonResponse) result;
        Throwable error = response.getError();
        if (error == null) {
            UndoParams params = response.getUndoHolder();
            status = new CommandStatus.OK<>(params);
            setResult(status);
            return (T) status;
        }
        // Folder access failures get their own status so callers can tell which folder was
        // refused, rather than receiving a generic ERROR.
        if (error instanceof FolderAccess.FolderAccessException) {
            FolderAccess.FolderAccessException exception = (FolderAccess.FolderAccessException) error;
            status = new CommandStatus.FOLDER_ACCESS_DENIED(exception.getInaccessibleFolder().getId());
            setResult(status);
            return (T) status;
        }
        status = new CommandStatus.ERROR<>(error);
        setResult(status);
        return (T) status;
    }
}
