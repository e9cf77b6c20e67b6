/*
 * Fetches a mail message by id, then sends a reply to it. The reply body is a given prefix
 * followed by reply text built from the original, converted to HTML. The constructor queues the
 * fetch. When the fetch succeeds with content, a send command from the mailbox's transport is
 * queued, carrying the reply type, the original's reply-to address, the account login and a
 * subject. A failed fetch or null content queues nothing further.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;

import com.my.mail.R;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.fragments.mailbox.newmail.ReplyMailFragment;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;
import ru.pelraro.mailbox.cmd.server.BaseMailboxCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;
import ru.pelraro.util.FallbackStringBuilder;

public class ReplyMailCmd extends BaseMailboxCommand {
    private final String sourceMessageId;
    private final String bodyPrefix;

    public ReplyMailCmd(Context context, MailboxContext mailboxContext, String messageId, String bodyPrefix) {
        super(context, mailboxContext);
        sourceMessageId = messageId;
        this.bodyPrefix = bodyPrefix;
        // The fetch is marked as a manual request.
        GetMailMessageCommand.MailContentParams params = new GetMailMessageCommand.MailContentParams(messageId, getLogin());
        addCommand(new GetMailMessageCommand(context, mailboxContext, params, RequestInitiator.MANUAL));
    }

    @CheckForNull
    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> cmd, CommandContext context) {
        T res = super.onExecuteCommand(cmd, context);
        // Only a successful fetch continues, and the cast of the result to an OK status relies on
        // that check.
        if (cmd instanceof GetMailMessageCommand && ((GetMailMessageCommand) cmd).statusOK()) {
            GetMailMessageCommand gmc = (GetMailMessageCommand) cmd;
            MailMessageContent content = ((CommandStatus.OK<MailMessageContent>) cmd.getResult()).getData();
            if (content != null) {
                MailboxContext mailboxContext = gmc.getMailboxContext();
                // The account login is passed to the reply-body builder and also set as the send
                // login.
                String from = mailboxContext.getProfile().getLogin();
                SendMessagePersistParamsImpl sendMessageParams = SendMessagePersistParamsImpl.createInstance();
                sendMessageParams.setSendMessageType(SendMessageType.REPLY);
                sendMessageParams.setSendMessageReason(SendMessageReason.NEW_MAIL);
                // Links the outgoing message to the source message id.
                sendMessageParams.setSendingModeMessageId(sourceMessageId);
                // Prefix and reply text are joined as plain text and then converted, so markup
                // characters in them are escaped rather than interpreted as HTML.
                sendMessageParams.setMessageBodyHtml(
                        Html.toHtml(
                                new SpannableString(bodyPrefix +
                                        ReplyMailFragment.buildReplyBody(mContext, content, from))));
                sendMessageParams.setTo(content.getReplyTo());
                sendMessageParams.setLogin(from);
                // The original subject goes through FallbackStringBuilder with the localized
                // empty-subject string as fallback, then is trimmed.
                sendMessageParams.setSubject(new FallbackStringBuilder(content.getSubject()).
                        withFallback(mContext.getString(R.string.mailbox_mailmessage_empty_subject)).trim().build());
                addCommand(mailboxContext.getTransport().createSendCommand(getContext(), mailboxContext, sendMessageParams, null));
            }
        }
        return res;
    }

}
