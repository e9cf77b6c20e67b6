package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.AuthorizationAwareCommand;

/**
 * A group of commands run one after another for one account (its mailbox context); the status of
 * the last command run is the group's result unless the group sets another. A command of
 * the group refused for its session (NO_AUTH, BAD_SESSION) makes that refusal the group's
 * authorization status, which tells the app to sign the account in again; a group that can get
 * a new session itself (IMAP) adds the command that does so through {@link #setupAuthCmd}.
 */
public class BaseMailboxCommand extends CompositeCommand implements AuthorizationAwareCommand {

    protected final Context mContext;
    private final MailboxContext mMailboxContext;
    private boolean mNotifyAuthFailure;

    public BaseMailboxCommand(Context context, MailboxContext mailboxContext) {
        mContext = context;
        mMailboxContext = mailboxContext;
    }

    /**
     * @param notifyAuthFailure whether a lost authorization met by this group is to be told to the
     *                          user; the sync hands it on to the change commands it creates
     */
    public BaseMailboxCommand(Context context, MailboxContext mailboxContext, boolean notifyAuthFailure) {
        this(context, mailboxContext);
        mNotifyAuthFailure = notifyAuthFailure;
    }

    /**
     * A group for the account that runs the given commands in order.
     */
    public BaseMailboxCommand(Context context, MailboxContext mailboxContext, Command<?, ?>... commands) {
        this(context, mailboxContext);
        for (Command<?, ?> command : commands) {
            addCommand(command);
        }
    }

    /**
     * @return a group for the account that runs the given commands in order
     */
    public static BaseMailboxCommand createRequest(Context context, MailboxContext mailboxContext, Command<?, ?>... commands) {
        BaseMailboxCommand request = new BaseMailboxCommand(context, mailboxContext);
        for (Command<?, ?> command : commands) {
            request.addCommand(command);
        }
        return request;
    }

    public Context getContext() {
        return mContext;
    }

    public MailboxContext getMailboxContext() {
        return mMailboxContext;
    }

    public boolean notifyAuthFailure() {
        return mNotifyAuthFailure;
    }

    public String getLogin() {
        return mMailboxContext.getProfile().getLogin();
    }

    /**
     * Takes the status of a finished subcommand as this group's own result.
     */
    protected void onSetStatusFromExecutedCommand(CommandStatus<?> status) {
        setResult(status);
    }

    /**
     * Whether this command's own result is OK.
     */
    public boolean statusOK() {
        return statusOK(getResult());
    }

    protected static boolean statusOK(Object result) {
        return NetworkCommand.statusOK(result);
    }

    @Nullable
    private CommandStatus<?> mAuthorizationStatus;

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext commandContext) {
        T result = super.onExecuteCommand(command, commandContext);
        if (result instanceof CommandStatus) {
            onSetStatusFromExecutedCommand((CommandStatus<?>) result);
        }
        if (result instanceof CommandStatus.BAD_SESSION) {
            onBadSession((CommandStatus.BAD_SESSION<?>) result);
        } else if (result instanceof CommandStatus.NO_AUTH) {
            mAuthorizationStatus = (CommandStatus<?>) result;
            setupAuthCmd(((CommandStatus.NO_AUTH<?>) result).getAuthFailureInfo());
        }
        return result;
    }

    /**
     * A command found no session to send: by default the account must be signed in again.
     */
    protected void onBadSession(CommandStatus.BAD_SESSION<?> status) {
        mAuthorizationStatus = status;
        setupAuthCmd(status.getAuthFailureInfo());
    }

    /**
     * Gets a new session for the refused account where the group can; by default it cannot, and
     * the refusal stays the group's authorization status.
     */
    protected void setupAuthCmd(AuthFailureInfo authFailureInfo) {
    }

    /**
     * Runs the command that gets a new session before the group's remaining commands.
     */
    protected void addAuthCommand(Command<?, ?> authCommand) {
        mAuthorizationStatus = null;
        addCommandAtFront(authCommand);
    }

    /**
     * OK, or the refusal (NO_AUTH, BAD_SESSION) a command of the group met.
     */
    @Override
    public CommandStatus<?> getAuthorizationStatus() {
        return mAuthorizationStatus != null ? mAuthorizationStatus : new CommandStatus.OK<>();
    }
}
