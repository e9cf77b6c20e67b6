/*
 * Looks up the IMAP provider for an account login on the "IPC" executor. The login is wrapped in
 * an Account of type "com.my.mail" and passed to the ImapAccountManager delegate. A found provider
 * comes back inside an OK status, and a null result becomes an IMAP_NOT_FOUND error status.
 */
package ru.pelraro.mailbox.content;

import android.accounts.Account;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.imap.ImapAccountManager;
import ru.pelraro.mailbox.cmd.imap.ImapProvider;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

public class SelectImapProviderCmd extends Command<String, CommandStatus<ImapProvider>> {

    private final ImapAccountManager mResolveDelegate;

    public SelectImapProviderCmd(ImapAccountManager delegate, String account) {
        super(account);
        mResolveDelegate = delegate;
    }

    @Override
    @NonNull
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("IPC");
    }

    @Override
    @Nullable
    protected CommandStatus<ImapProvider> onExecute(CommandContext context) {
        Account account = new Account(getParams(), "com.my.mail");
        ImapProvider imapProvider = mResolveDelegate.getProviderInfo(account);
        return imapProvider != null ? new CommandStatus.OK<>(imapProvider) : new IMAP_NOT_FOUND();
    }

    /**
     * A separate error subtype lets callers tell a missing provider apart from other errors by its
     * type.
     */
    public static class IMAP_NOT_FOUND extends CommandStatus.ERROR<ImapProvider> {
    }
}
