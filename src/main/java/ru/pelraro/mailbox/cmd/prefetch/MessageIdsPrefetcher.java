/*
 * Loads each listed message in the background and, for every message that arrives, warms the
 * avatars of the people on it. The constructor queues one GetMailMessageCommand per id, in list
 * order. Each successful fetch with content queues an AvatarLoadCommand for that message.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.GetMailMessageCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;

public class MessageIdsPrefetcher extends BasePrefetcher {

    public MessageIdsPrefetcher(Context context, MailboxContext mailboxContext, List<String> ids) {
        super(context, mailboxContext);
        // An empty list queues nothing, and a repeated id queues its fetch twice.
        for (String id : ids) {
            GetMailMessageCommand.MailContentParams params = new GetMailMessageCommand.MailContentParams(id, getLogin());
            addCommand(new GetMailMessageCommand(mContext, getMailboxContext(), params, RequestInitiator.BACKGROUND));
        }
    }

    @Override
    @Nullable
    protected <T> T onExecuteCommand(Command<?, T> cmd, CommandContext context) {
        final T t = super.onExecuteCommand(cmd, context);
        if (cmd instanceof GetMailMessageCommand) {
            GetMailMessageCommand command = (GetMailMessageCommand) cmd;
            // A failed fetch, or an OK status with no data, skips the avatar step but leaves the
            // returned result unchanged.
            if (command.statusOK()) {
                MailMessageContent content = ((CommandStatus.OK<MailMessageContent>) command.getResult()).getData();
                if (content != null) {
                    addCommand(new AvatarLoadCommand(getContext(), new AvatarLoadCommand.AvatarLoadParams(content)));
                }
            }
        }
        return t;
    }
}
