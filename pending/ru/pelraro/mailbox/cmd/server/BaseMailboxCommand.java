package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * A group of commands run one after another for one account (its mailbox context).
 */
public class BaseMailboxCommand extends CompositeCommand {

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
}
