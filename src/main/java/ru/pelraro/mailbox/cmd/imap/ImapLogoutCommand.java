/*
 * Closes the given IMAP store and returns an empty CommandResult, taking no params; a
 * MessagingException from close propagates to the caller.
 */
package ru.pelraro.mailbox.cmd.imap;

import com.sun.mail.imap.IMAPStore;

import java.io.IOException;

import javax.mail.MessagingException;

import ru.pelraro.mailbox.cmd.CommandResult;

class ImapLogoutCommand extends ImapCommand {

    @Override
    protected Object execute(IMAPStore store) throws MessagingException, IOException, CancelledException {
        return logout(store);
    }

    public ImapLogoutCommand(IMAPStore store) {
        super(null, store);
    }

    protected CommandResult logout(IMAPStore store) throws MessagingException {
        store.close();
        return new CommandResult();
    }
}
