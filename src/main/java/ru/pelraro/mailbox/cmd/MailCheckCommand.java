/*
 * Asks the server for the mail check state of one mailbox. Only when that request succeeds does it
 * queue a database command that stores the returned value on the profile for the mailbox's login.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.UpdateMailCheckProfileCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.cmd.server.MailCheckRequestCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandEmailParams;
import ru.pelraro.mailbox.content.MailboxContext;

public class MailCheckCommand extends BaseCommand {
    public MailCheckCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext, MailCheckRequestCommand.class);
        addCommand(new MailCheckRequestCommand(mContext, new ServerCommandEmailParams(getMailboxContext())));
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext context) {
        T result = super.onExecuteCommand(command, context);
        // A failed or non-OK server result queues nothing, so the stored profile keeps its old
        // value.
        if (command instanceof MailCheckRequestCommand && CommandStatusUtils.statusOK(result)) {
            // The OK status's data is cast to the request's Result type. The login comes from the
            // profile in the mailbox context.
            MailCheckRequestCommand.Result data = (MailCheckRequestCommand.Result) CommandStatus.OK.class.cast(result).getData();
            String login = getMailboxContext().getProfile().getLogin();
            addCommand(new UpdateMailCheckProfileCommand(getContext(), login, data.getMailCheck()));
        }

        return result;
    }
}
