/*
 * Connects an IMAP store for the account described by ContentHost params; a store is created when
 * none is given. Connection errors that are not authentication errors are retried a few times. An
 * authentication failure is turned into a NO_AUTH status carrying the login and password, and is
 * never retried. The account is registered with accountManager on auth failure and deleted from it
 * on success. The session check is overridden to always report connected.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.accounts.Account;
import android.text.TextUtils;

import com.sun.mail.imap.IMAPStore;

import java.io.IOException;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.server.AuthFailureInfo;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.ProtocolAnnotation;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "ImapLoginCommand", logLevel = Level.V)
class ImapLoginCommand extends ImapCommand {

    private static final Log LOG = Log.getLog(ImapCommand.class);
    private final ImapAccountManager accountManager;

    @Override
    protected Object execute(IMAPStore store) throws MessagingException, IOException, CancelledException {
        return connectStore(store);
    }

    @Override
    protected Object onExecute(CommandContext aContext) {
        // Goes through the overridden executeCommand so that LoginAuthException becomes NO_AUTH.
        return executeCommand(aContext);
    }

    public ImapLoginCommand(ContentHost contentHost, ImapAccountManager accountManager) {
        // A null store makes connectStore build a new one from the params.
        super(contentHost, null);
        this.accountManager = accountManager;
        LOG.v("Creating new login without store");
    }

    public ImapLoginCommand(ContentHost contentHost, ImapAccountManager accountManager, IMAPStore store) {
        super(contentHost, store);
        this.accountManager = accountManager;
        LOG.v("Creating new login with store " + store);
    }

    protected IMAPStore connectStore(IMAPStore store) throws MessagingException, CancelledException {
        // An empty or null password fails as an auth error without contacting the server.
        if (TextUtils.isEmpty(((ContentHost) getParams()).getPassword())) {
            throw new LoginAuthException();
        }
        if (store == null) {
            LOG.v("Creating new store");
            store = (IMAPStore) ProviderType.IMAP.create((ContentHost) getParams()).getStore(ProviderType.IMAP.getTransportName((ContentHost) getParams()));
        } else {
            LOG.v("Trying to reconnect existing store");
        }
        String account = ((ContentHost) getParams()).getLogin();

        int attempts = 0;
        // Up to 5 attempts 500 ms apart; an already connected store skips the loop and is
        // returned as is.
        while (!store.isConnected() && attempts < 5) {
            try {
                LOG.i("Trying to connect. Attempt #" + attempts);
                store.connect(((ContentHost) getParams()).getServer().getHost(), account, ((ContentHost) getParams()).getPassword());
                // A successful connect removes the account entry; the auth-failure path below adds
                // it.
                accountManager.deleteAccount(new Account(account, "com.my.mail"));
                return store;
            } catch (AuthenticationFailedException e) {
                LOG.e("Connection failed with auth error");
                accountManager.registerAccount(new Account(account, "com.my.mail"));
                // Auth errors end the loop at once, and retries are only for other
                // MessagingExceptions.
                throw new LoginAuthException(e);
            } catch (MessagingException e) {
                LOG.w("Connection failed with messaging error. Suppressing error and waiting.");
                sleepBeforeRetry(500);
                attempts++;
            }
        }
        // After five failed attempts the store is normally still disconnected, and the
        // MessagingException naming the host is thrown.
        if (store.isConnected()) {
            return store;
        }
        throw new MessagingException("Could not login to " + ((ContentHost) getParams()).getServer().getHost());
    }

    /**
     * An interrupt during the pause ends the login as a cancellation.
     */
    private void sleepBeforeRetry(int millis) throws CancelledException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new CancelledException();
        }
    }

    @Override
    protected boolean isSessionConnected() {
        return true;
    }

    @Override
    protected CommandStatus<? extends IMAPStore> executeCommand(CommandContext context) {
        CommandStatus<? extends IMAPStore> status;
        try {
            status = super.executeCommand(context);
        } catch (LoginAuthException e) {
            AuthFailureInfo info = new AuthFailureInfo(((ContentHost) getParams()).getLogin(), getClass().getAnnotation(ProtocolAnnotation.class),
                    ((ContentHost) getParams()).getPassword());
            status = new CommandStatus.NO_AUTH<>(info);
        }
        return status;
    }

    /**
     * Unchecked, so it can leave connectStore and execute without being declared and is caught in
     * executeCommand.
     */
    private static class LoginAuthException extends RuntimeException {

        private static final long serialVersionUID = 2480605357299778145L;

        public LoginAuthException() {
        }

        public LoginAuthException(Exception e) {
            super(e.getMessage(), e);
        }
    }
}
