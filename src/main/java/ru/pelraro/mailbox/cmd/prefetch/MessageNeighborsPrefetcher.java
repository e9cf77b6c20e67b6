/*
 * Prefetches the messages after and before a given one, plus their avatars. The constructor queues
 * a database read of the given message. Its stored next and previous ids each queue a background
 * GetMailMessageCommand. Each fetch that succeeds with content queues an AvatarLoadCommand. The
 * given message itself is not fetched from the server here.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.GetMailMessageCommand;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;

public class MessageNeighborsPrefetcher extends BasePrefetcher {

    /**
     * Used to build the message commands, while the avatar commands use getContext().
     */
    private final Context context;

    public MessageNeighborsPrefetcher(Context context, MailboxContext mailboxContext, String messageId) {
        super(context, mailboxContext);
        this.context = context;
        final String login = getMailboxContext().getProfile().getLogin();
        addCommand(new SelectMailContent(this.context, new SelectMailContent.ContentParams(messageId, login)));
    }

    @Override
    @CheckForNull
    @Nullable
    protected <T> T onExecuteCommand(Command<?, T> cmd, CommandContext mCommandContext) {
        T tResult = super.onExecuteCommand(cmd, mCommandContext);
        if (cmd instanceof SelectMailContent && tResult != null) {
            AsyncDbHandler.CommonResponse<MailMessageContent, ?> result = (AsyncDbHandler.CommonResponse<MailMessageContent, ?>) tResult;
            MailMessageContent content = result.getItem();
            if (content != null) {
                // A null id or the string "0" means there is no neighbour on that side; the next
                // message is queued before the previous one.
                if (content.getNextMessageId() != null && !content.getNextMessageId().equals("0")) {
                    prefetchMessage(content.getNextMessageId());
                }
                if (content.getPrevMessageId() != null && !content.getPrevMessageId().equals("0")) {
                    prefetchMessage(content.getPrevMessageId());
                }
            }

        } else if (cmd instanceof GetMailMessageCommand) {
            GetMailMessageCommand command = (GetMailMessageCommand) cmd;
            // Only an OK status with non-null data leads to avatar loading; any other outcome
            // leaves the returned result unchanged.
            if (command.statusOK()) {
                final MailMessageContent result = ((CommandStatus.OK<MailMessageContent>) command.getResult()).getData();
                if (result != null) {
                    addCommand(new AvatarLoadCommand(getContext(), new AvatarLoadCommand.AvatarLoadParams(result)));
                }
            }
        }
        return tResult;
    }

    /**
     * Fetches one message under the current account's login with a background initiator.
     */
    private void prefetchMessage(String messageId) {
        GetMailMessageCommand.MailContentParams params = new GetMailMessageCommand.MailContentParams(messageId, getMailboxContext().getProfile().getLogin());
        addCommand(new GetMailMessageCommand(context, getMailboxContext(), params, RequestInitiator.BACKGROUND));
    }
}
