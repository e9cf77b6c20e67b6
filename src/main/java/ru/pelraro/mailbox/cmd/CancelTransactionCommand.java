/*
 * Wraps one server CancelTransactionRequest for a single transaction id. The constructor queues
 * the request, and once it runs, onExecuteCommand passes the request's status to
 * onSetStatusFromExecutedCommand so the status set on this wrapper follows the request's outcome.
 * The id stays readable through getTransactionId, which lets a parent command tie the outcome to
 * the record it cancels.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.server.BaseMailboxCommand;
import ru.pelraro.mailbox.cmd.server.CancelTransactionRequest;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxContext;

public class CancelTransactionCommand extends BaseMailboxCommand {

    private final String transactionId;

    public CancelTransactionCommand(Context context, MailboxContext mailboxContext, String transactionId) {
        super(context, mailboxContext);
        this.transactionId = transactionId;
        addCommand(new CancelTransactionRequest(mContext, new CancelTransactionRequest.Params(mailboxContext, transactionId)));
    }

    @Override
    @Nullable
    @SuppressWarnings("unchecked")
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext context) {
        T result = super.onExecuteCommand(command, context);
        if (command instanceof CancelTransactionRequest) {
            // The status is read from the request's getResult rather than from the value returned
            // by super, and is cast to CommandStatus.
            onSetStatusFromExecutedCommand((CommandStatus<?>) ((CancelTransactionRequest) command).getResult());
        }
        return result;
    }

    public String getTransactionId() {
        return transactionId;
    }

}
