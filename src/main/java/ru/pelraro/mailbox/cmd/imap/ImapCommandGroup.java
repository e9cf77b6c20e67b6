/*
 * Base for IMAP command groups: it chains provider selection, login and store connection, then
 * hands the connected IMAPStore to subclasses through onStoreReady. The constructor queues
 * SelectImapProviderCmd; its OK result queues ImapLoginCommand2, whose session goes to
 * onSessionSelected, which queues ImapLoginCommand; the first store it returns is kept and
 * onStoreReady runs once. Any ERROR result, or a subclass call to finishWithStatus, empties the
 * queue and fixes the status that onExecute and getAuthorizationStatus return. IMAP bad-session
 * failures are rewrapped as ImapAuthInfo so re-authentication uses ImapLoginCommand.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import com.sun.mail.imap.IMAPStore;

import javax.annotation.Nullable;

import ru.pelraro.AccountManagerProvider;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.server.AuthFailureInfo;
import ru.pelraro.mailbox.cmd.server.BaseMailboxCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.SelectImapProviderCmd;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ImapCommandGroup")
class ImapCommandGroup extends BaseMailboxCommand {

    private final ImapAccountManager accountManager;
    /**
     * Stays null until onSessionSelected; ImapAuthInfo and the re-login in setupAuthCmd read it.
     */
    private ContentHost session;
    private ImapProvider provider;

    /**
     * Null until the first successful ImapLoginCommand; it is never replaced afterwards.
     */
    private IMAPStore store;

    private static final Log LOG = Log.getLog(ImapCommandGroup.class);

    /**
     * Null means no early finish, so onExecute falls back to the ordinary result.
     */
    private CommandStatus<?> finalStatus;

    public ImapCommandGroup(Context context, MailboxContext account) {
        super(context, account);
        accountManager = AccountManagerProvider.get(context);
        addCommand(new SelectImapProviderCmd(accountManager, account.getProfile().getLogin()));
    }

    public IMAPStore getStore() {
        return store;
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext delegate) {
        T newResult = super.onExecuteCommand(command, delegate);
        // Results of cancelled commands are not used to chain further commands.
        if (command instanceof SelectImapProviderCmd && newResult instanceof CommandStatus.OK && !command.isCancelled()) {
            provider = ((CommandStatus<ImapProvider>) newResult).getData();

            addCommand(new ImapLoginCommand2(getLogin(), accountManager, provider));
        } else if (command instanceof ImapLoginCommand2 && newResult instanceof CommandStatus.OK && !command.isCancelled()) {
            onSessionSelected(((CommandStatus<ContentHost>) newResult).getData());
        } else if (command instanceof ImapLoginCommand && newResult instanceof CommandStatus.OK && !command.isCancelled()) {
            final IMAPStore imapStore = ((CommandStatus<IMAPStore>) newResult).getData();
            // Only the first store counts, so a later successful login, such as one queued for
            // re-authentication, does not call onStoreReady a second time.
            if (store == null) {
                this.store = imapStore;
                onStoreReady(store);
            }
        }

        // Checked for every command, including ones added by subclasses, so any ERROR aborts the
        // whole group with that status.
        if (newResult instanceof CommandStatus.ERROR) {
            finishWithStatus((CommandStatus<?>) newResult);
        }

        return newResult;
    }

    protected void onSessionSelected(ContentHost session) {
        this.session = session;
        // Passes the current store, which is still null on the first login.
        addCommand(new ImapLoginCommand(this.session, accountManager, store));
    }

    /**
     * An early finish with OK is unusual, so it is logged as a warning with a stack trace to show
     * where it came from.
     */
    protected void finishWithStatus(CommandStatus<?> status) {
        removeAllCommands();
        finalStatus = status;
        if (finalStatus instanceof CommandStatus.OK) {
            LOG.w("Aborting command with status " + finalStatus, new Throwable());
        }
    }

    @Override
    protected Object onExecute(CommandContext executor) {
        super.onExecute(executor);
        // For example, after finishWithStatus(ERROR) this returns that ERROR even if a subclass
        // set an OK result earlier.
        return finalStatus == null ? getResult() : finalStatus;
    }

    // Called once the IMAP store is logged in; subclasses add their commands here
    protected void onStoreReady(IMAPStore store){
    }

    @Override
    protected void onBadSession(CommandStatus.BAD_SESSION<?> status) {
        // Only bad sessions whose server annotation names the "IMAP" protocol are rewrapped;
        // others pass through unchanged.
        if (status.getAuthFailureInfo().getServerAnnotation().protocol().equals("IMAP")) {
            super.onBadSession(new CommandStatus.BAD_SESSION<>(new ImapAuthInfo()));
        } else {
            super.onBadSession(status);
        }
    }

    @Override
    protected void setupAuthCmd(AuthFailureInfo authFailureInfo) {
        if (authFailureInfo instanceof ImapAuthInfo) {
            // IMAP auth failures are retried by logging in again with the current session and
            // store instead of the parent's token flow.
            addAuthCommand(new ImapLoginCommand(session, accountManager, store));
        } else {
            super.setupAuthCmd(authFailureInfo);
        }
    }

    private class ImapAuthInfo extends AuthFailureInfo {

        public ImapAuthInfo() {
            // Takes login and account type from the session selected earlier, so it can only be
            // built after onSessionSelected.
            super(session.getLogin(), ImapCommand.getServerAnnotation(), session.getAccountType());
        }
    }

    @Override
    public CommandStatus<?> getAuthorizationStatus() {
        // Reports OK unless the group finished early, in which case that status is returned.
        return finalStatus != null ? finalStatus : new CommandStatus.OK<>();
    }

    protected ImapProvider getProvider() {
        return provider;
    }

    @Override
    protected void onSetStatusFromExecutedCommand(CommandStatus<?> newStatus) {
        // Shares the lock with onCancelled, so once cancellation has run, later command statuses
        // no longer change the group's status.
        synchronized (this) {
            if (!isCancelled()) {
                super.onSetStatusFromExecutedCommand(newStatus);
            }
        }
    }

    @Override
    public void onCancelled() {
        synchronized (this) {
            super.onCancelled();
            // A cancelled group always reports CANCELLED as its result.
            setResult(new CommandStatus.CANCELLED<>());
        }
    }
}
