/*
 * Loads a message by id in two stages: LoadMessageDbCmd reads it from the local database, then, if
 * exactly one row matches, an ImapLoadMessageContentGroup is queued to fetch its content from the
 * server. This is a plain CompositeCommand, so no IMAP login happens until the nested group runs,
 * and the nested group's result becomes this group's result.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.database.LoadMessageDbCmd;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

class ImapLoadMessageGroup extends CompositeCommand {

    private final Context context;
    private final MailboxContext mailboxContext;

    public ImapLoadMessageGroup(Context context, MailboxContext mailboxContext, String msgId) {
        this.context = context;
        this.mailboxContext = mailboxContext;
        AccountIdParams<String> params = new AccountIdParams<>(msgId, mailboxContext.getProfile().getLogin());
        addCommand(new LoadMessageDbCmd(context, params));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext delegate) {
        T result = super.onExecuteCommand(command, delegate);
        if (command instanceof LoadMessageDbCmd) {
            AsyncDbHandler.CommonResponse<MailMessage, ?> response = (AsyncDbHandler.CommonResponse<MailMessage, ?>) result;

            // A null response, a failed one (with its error attached) and one whose list is null
            // or not exactly one message each end with ERROR; for example, two rows for the same
            // id give ERROR.
            if (response == null) {
                setResult(new CommandStatus.ERROR<>());
            } else if (response.isFailed()){
                setResult(new CommandStatus.ERROR<>(response.getError()));
            } else if (response.getList() == null || response.getList().size() != 1){
                setResult(new CommandStatus.ERROR<>());
            } else {
                MailMessage message = response.getList().get(0);
                // The nested group runs inside this composite, and its result is copied up when it
                // finishes.
                addCommand(new ImapLoadMessageContentGroup(context, mailboxContext, message));
            }
        } else if (command instanceof ImapLoadMessageContentGroup) {
            setResult(result);
        }
        return result;
    }
}
