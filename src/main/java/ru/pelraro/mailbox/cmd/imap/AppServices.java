package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import com.sun.mail.imap.IMAPStore;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Loads the account's folder list from its IMAP server; the result is OK with the folders, as
 * the folder sync stores them. (The name is the one the IMAP transport uses.)
 */
class AppServices extends ImapCommandGroup {

    AppServices(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
    }

    @Override
    protected void onStoreReady(IMAPStore store) {
        addCommand(new ImapLoadFoldersCommand(getContext(), getProvider(), getLogin(), store));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext context) {
        T result = super.onExecuteCommand(command, context);
        if (command instanceof ImapLoadFoldersCommand && result instanceof CommandStatus.OK) {
            setResult(result);
        }
        return result;
    }
}
