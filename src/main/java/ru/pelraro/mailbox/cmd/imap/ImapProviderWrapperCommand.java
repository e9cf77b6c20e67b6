/*
 * Runs the provider-lookup-and-login dispatcher for the profile's login as a mailbox command. When
 * that dispatcher finishes, its own result becomes this command's result: either the credentials
 * status or the lookup failure.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.server.BaseMailboxCommand;
import ru.pelraro.mailbox.content.MailboxContext;

class ImapProviderWrapperCommand extends BaseMailboxCommand {

    protected ImapProviderWrapperCommand(Context context, MailboxContext mailboxContext, ImapAccountManager accountManager) {
        super(context, mailboxContext);
        addCommand(new ImapSelectAndLoginCommand(mailboxContext.getProfile().getLogin(), accountManager));
    }

    @Override
    @Nullable
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext context) {
        T result = super.onExecuteCommand(command, context);
        if (command instanceof ImapSelectAndLoginCommand) {
            // Copies the dispatcher's stored result, while the value from running it is returned
            // unchanged to the caller.
            setResult(command.getResult());
        }
        return result;
    }
}
