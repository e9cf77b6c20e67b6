/*
 * Loads the content of a single MailMessage from the IMAP server. After the base group connects,
 * onStoreReady queues an ImapLoadMessageContentCommand for the message using the base group's
 * context, and that command's result becomes the group result; all other command results are left
 * to the base group.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import com.sun.mail.imap.IMAPStore;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

class ImapLoadMessageContentGroup extends ImapCommandGroup {

    private final MailMessage message;

    public ImapLoadMessageContentGroup(Context context, MailboxContext mailboxContext, MailMessage message) {
        super(context, mailboxContext);
        this.message = message;
    }

    @Override
    protected void onStoreReady(IMAPStore store) {
        super.onStoreReady(store);
        addCommand(new ImapLoadMessageContentCommand(getContext(), store, new ImapLoadMessageContentCommand.MessageParams(message)));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext delegate) {
        T result = super.onExecuteCommand(command, delegate);
        // Only the content command sets the result, so provider selection and login outcomes never
        // replace it.
        if (command instanceof ImapLoadMessageContentCommand) {
            setResult(result);
        }
        return result;
    }
}
