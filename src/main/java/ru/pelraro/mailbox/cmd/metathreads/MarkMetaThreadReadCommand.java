/*
 * Marks a meta thread as read through one database command and converts its response into a
 * command status, which is both set as the result and returned in place of the raw response.
 */
package ru.pelraro.mailbox.cmd.metathreads;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.database.UndoParams;
import ru.pelraro.mailbox.cmd.database.metathreads.MarkAsReadMetaThreadDbCmd;
import ru.pelraro.mailbox.cmd.database.metathreads.MetaThreadsParams;
import ru.pelraro.mailbox.cmd.server.BaseMailboxCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxContext;

public class MarkMetaThreadReadCommand extends BaseMailboxCommand {

    public MarkMetaThreadReadCommand(Context context, MailboxContext mailboxContext, MetaThreadsParams request) {
        super(context, mailboxContext);
        addCommand(new MarkAsReadMetaThreadDbCmd(context, request));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext commandContext) {
        T result = super.onExecuteCommand(command, commandContext);

        // Results that are not database responses pass through untouched.
        if (result instanceof AsyncDbHandler.CommonResponse) {
            AsyncDbHandler.CommonResponse commonResponse = (AsyncDbHandler.CommonResponse) result;
            if (!commonResponse.isFailed()) {
                // When the response carries no undo holder, an empty UndoParams is used, so the OK
                // status always carries data.
                UndoParams undoHolder = commonResponse.getUndoHolder();
                if (undoHolder == null) {
                    undoHolder = new UndoParams();
                }
                final CommandStatus.OK<Object> object = new CommandStatus.OK<Object>(undoHolder);
                setResult((CommandStatus<Object>) object);
                return (T) object;
            } else {
                // A failed response is reported with its own error.
                CommandStatus.ERROR error = new CommandStatus.ERROR<Object>(commonResponse.getError());
                setResult(error);
                return (T) error;
            }
        }
        return result;
    }
}
