/*
 * Redirects an existing message instead of sending composed content. prepareCommands queues
 * nothing but the single BounceMsgCommand that addSendCommands builds from the shared parameters.
 * The forward-flag database command targets the redirected message id, paired with the current
 * profile login.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.cmd.server.BounceMsgCommand;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

public class RedirectSendCommand extends CommandConfig {

    public RedirectSendCommand(Context context, MailboxContext mailboxContext, SendMailParameters p) {
        super(context, mailboxContext, p);
    }

    @Override
    DatabaseCommand<AccountIdParams<String>, MailMessage, String> createSetForwardFlagCmd(SendMailParameters p) {
        // The parameters must be RedirectParams; any other SendMailParameters makes this cast
        // throw ClassCastException.
        final AccountIdParams<String> redirectTarget = createRedirectTarget((RedirectParams) p);
        return new ForwardSendMessageCmd.SetForwardFlag(mContext, redirectTarget);
    }

    @NonNull
    private AccountIdParams<String> createRedirectTarget(RedirectParams redirectParams) {
        // Pairs the id of the message being redirected with the login of the mailbox context's
        // active profile.
        return new AccountIdParams<>(redirectParams.getRedirectMsg(),
                getMailboxContext().getProfile().getLogin());
    }

    /**
     * Queues only the send step, so the bounce command is the whole send path here.
     */
    @Override
    protected void prepareCommands() {
        addSendCommands();
    }

    @Override
    protected void addSendCommands() {
        addCommand(new BounceMsgCommand(mContext, mParams));
    }
}
