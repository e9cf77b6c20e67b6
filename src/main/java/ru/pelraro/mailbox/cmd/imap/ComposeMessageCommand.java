/*
 * Builds an outgoing MIME message from the send parameters and the account, as a command that runs
 * on the "COMPUTATION" executor. onExecute hands off to buildMessage, which fills a
 * MimeMessageBuilder with subject, the current time, sender, recipients, attachments and a body,
 * then builds it against an SMTP instance created for the account. A built message is wrapped in
 * ImapSizedMessage inside an OK status; a messaging or I/O failure yields an ERROR status instead.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Calendar;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

class ComposeMessageCommand extends Command<Object, CommandStatus<? extends MimeMessage>> {

    private final ContentHost account;
    private final Context context;

    @Override
    protected Object onExecute(CommandContext executor) {
        return buildMessage(executor);
    }

    public ComposeMessageCommand(ContentHost account, SendMailParameters params, Context context) {
        super(params);
        this.account = account;
        this.context = context;
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext delegate) {
        // The work is not bound to a network executor; it always runs on the single executor the
        // context registers under the name "COMPUTATION".
        return delegate.getSingleCommandExecutor("COMPUTATION");
    }

    protected CommandStatus<? extends MimeMessage> buildMessage(CommandContext executor) {
        CommandStatus result;
        try {
            // The sender falls back to the account login whenever the parameters carry no from
            // address; the date is taken at build time, not when the parameters were made.
            final MimeMessageBuilder builder = new MimeMessageBuilder()
                    .setSubject(((SendMailParameters) getParams()).getSubject())
                    .setDate(Calendar.getInstance().getTime())
                    .setFrom(((SendMailParameters) getParams()).getFrom() != null
                            ? ((SendMailParameters) getParams()).getFrom() : account.getLogin())
                    .addRecipients(MimeMessageBuilder.RecipientType.TO, ((SendMailParameters) getParams()).getTo())
                    .addRecipients(MimeMessageBuilder.RecipientType.CC, ((SendMailParameters) getParams()).getCc())
                    .addRecipients(MimeMessageBuilder.RecipientType.BCC, ((SendMailParameters) getParams()).getBcc())
                    .setAttachments(((SendMailParameters) getParams()).getAttachmentsEditor().getAttachments());
            // If either the HTML or the plain text is non-empty, both are passed to the builder,
            // so one of them may still be empty or null; only when both are empty does the message
            // get an explicitly empty body.
            if (!TextUtils.isEmpty(((SendMailParameters) getParams()).getMessageBodyHtml())
                    || !TextUtils.isEmpty(((SendMailParameters) getParams()).getMessageBodyPlain())) {
                builder.setHtmlBody(((SendMailParameters) getParams()).getMessageBodyHtml())
                        .setPlainBody(((SendMailParameters) getParams()).getMessageBodyPlain());
            } else {
                builder.setEmptyBody();
            }
            // The builder needs an SMTP instance created for this account plus the Android context
            // to produce the final MimeMessage.
            MimeMessage message = builder.build(MailProtocol.SMTP.create(account), context);
            result = new CommandStatus.OK<>(new ImapSizedMessage(message));
        } catch (MessagingException | IOException e) {
            e.printStackTrace();
            result = new CommandStatus.ERROR<>();
        }
        return result;
    }
}
