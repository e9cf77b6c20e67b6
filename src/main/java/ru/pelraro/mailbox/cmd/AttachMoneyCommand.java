/*
 * Asks the server for a message's attachments, then adds one database update per money attachment
 * it finds, and posts a content change after each update that succeeds. The constructor queues
 * only the request. onExecuteCommand inspects each finished child and adds follow-up commands to
 * this same composite.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.database.UpdateAttachMoney;
import ru.pelraro.mailbox.cmd.database.UpdateAttachMoneyTransactionState;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.cmd.server.MessageAttachesRequestCommand;
import ru.pelraro.mailbox.content.AttachMoney;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Requests the money attachments of a message and stores their transaction states
 */
public class AttachMoneyCommand extends CompositeCommand {

    private final Context appContext;

    public AttachMoneyCommand(Context context, MailboxContext mailboxContext, String messageId, String folderId) {
        // The field holds the application context, so the context passed in is not kept by this
        // command or by the children it creates later.
        appContext = context.getApplicationContext();
        addCommand(new MessageAttachesRequestCommand(appContext,
                new MessageAttachesRequestCommand.Params(
                        mailboxContext,
                        messageId, folderId)));
    }

    @SuppressWarnings("unchecked")
    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext commandContext) {
        // The parent runs the child first, so its result exists before any follow-up is chosen;
        // the parent's return value is passed back unchanged.
        T result = super.onExecuteCommand(command, commandContext);
        if (command instanceof MessageAttachesRequestCommand) {
            MessageAttachesRequestCommand mrc = (MessageAttachesRequestCommand) command;
            // Reads the status from the command itself; the cast assumes the attachments request
            // always yields a CommandStatus.
            CommandStatus status = (CommandStatus) mrc.getResult();
            // Only a successful status carries attachment data; any other status queues no updates
            // and posts nothing.
            if (CommandStatusUtils.statusOK(status)) {
                // Each money attachment gets its own update carrying its transaction id and state;
                // an empty list queues nothing.
                for (AttachMoney attach : ((MessageAttachesRequestCommand.Result) status.getData()).getAttachMoney()) {
                    addCommand(new UpdateAttachMoneyTransactionState(appContext,
                            new UpdateAttachMoney.Params<>(
                                    attach.getTransactionId(),
                                    attach.getTransactionState())));
                }
            }
        } else if (command instanceof UpdateAttachMoneyTransactionState) {
            UpdateAttachMoneyTransactionState uamts = (UpdateAttachMoneyTransactionState) command;
            if (DatabaseCommand.statusOK(uamts.getResult())) {
                // Posted once per successful update, so three money attachments can produce three
                // change notifications.
                CommonDataManager.from(appContext).postResourceChanged(AttachMoney.CONTENT_URI);
            }
        }
        return result;
    }
}
