/*
 * Wraps one database flag update in a mailbox command and turns its raw database response into a
 * command status. Each constructor queues exactly one child: either a new UpdateMailMessageFlag
 * built from the operation and ids, or a ready-made SetMessagesFlagCommand passed in by the
 * caller.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.SetMessagesFlagCommand;
import ru.pelraro.mailbox.cmd.database.UndoParams;
import ru.pelraro.mailbox.cmd.database.UpdateMailMessageFlag;
import ru.pelraro.mailbox.cmd.server.BaseMailboxCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxContext;

public class SetMessagesFlagCompositeCommand extends BaseMailboxCommand {

    public SetMessagesFlagCompositeCommand(Context context, MailboxContext aContext,
                                           MarkOperation operation, String[] ids) {
        super(context, aContext);
        addCommand(new UpdateMailMessageFlag(context,
                new UpdateMailMessageFlag.Params(getMailboxContext(), operation, ids)));
    }

    public SetMessagesFlagCompositeCommand(Context context, MailboxContext aContext,
                                           SetMessagesFlagCommand dbCommand) {
        super(context, aContext);
        addCommand(dbCommand);
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext context) {
        // Only AsyncDbHandler.CommonResponse results are translated; any other result passes
        // through unchanged.
        T result = super.onExecuteCommand(command, context);
        if (result instanceof AsyncDbHandler.CommonResponse) {
            AsyncDbHandler.CommonResponse response = (AsyncDbHandler.CommonResponse) result;
            if (!response.isFailed()) {
                UndoParams holder = response.getUndoHolder();
                // A successful response without undo data still yields an OK carrying an empty
                // UndoParams, so callers can read the payload without a null check.
                if (holder == null) {
                    holder = new UndoParams();
                }
                CommandStatus.OK<UndoParams> ok = new CommandStatus.OK<>(holder);
                setResult(ok);
                // The status replaces the raw response both as this command's result and as the
                // value returned to the caller, through an unchecked cast.
                result = (T) ok;
            } else {
                CommandStatus.ERROR errorResult = new CommandStatus.ERROR<>(response.getError());
                setResult(errorResult);
                result = (T) errorResult;
            }
        }
        return result;
    }
}
