/*
 * Collects the parts of an outgoing message through chained setters, then assembles a MimeMessage
 * in build(). With no attachments the body is the message content. Otherwise a multipart/mixed
 * holds the body first and then one part per attachment. Attachment data is read lazily through a
 * DataSource, so its stream is opened only when the message is written out.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import ru.pelraro.mailbox.content.MailAttacheEntry;

/**
 * Builds an outgoing MIME message: headers, a plain and/or html body (multipart/alternative when
 * both are given), and attachments (multipart/mixed; those with a content id go inline).
 */
class MimeMessageBuilder {

    /**
     * Used for the subject, the body text and attachment file names.
     */
    private static final String CHARSET = "UTF-8";

    /**
     * Maps the builder's recipient kinds onto javax.mail's types.
     */
    enum RecipientType {
        TO(Message.RecipientType.TO),
        CC(Message.RecipientType.CC),
        BCC(Message.RecipientType.BCC);

        private final Message.RecipientType type;

        RecipientType(Message.RecipientType type) {
            this.type = type;
        }
    }

    private String subject;
    private Date date;
    private String from;
    /**
     * Parallel lists kept in step by addRecipients, so index i of each belongs to the same call.
     */
    private final List<RecipientType> recipientTypes = new ArrayList<>();
    private final List<String> recipients = new ArrayList<>();
    private final List<MailAttacheEntry> attachments = new ArrayList<>();
    private String htmlBody;
    private String plainBody;

    MimeMessageBuilder setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    MimeMessageBuilder setDate(Date date) {
        this.date = date;
        return this;
    }

    MimeMessageBuilder setFrom(String from) {
        this.from = from;
        return this;
    }

    /**
     * A comma separated address list; null or empty adds nobody.
     */
    MimeMessageBuilder addRecipients(RecipientType type, String addresses) {
        if (!TextUtils.isEmpty(addresses)) {
            recipientTypes.add(type);
            recipients.add(addresses);
        }
        return this;
    }

    /**
     * Replaces any earlier attachments, and null leaves none.
     */
    MimeMessageBuilder setAttachments(Collection<? extends MailAttacheEntry> attachments) {
        this.attachments.clear();
        if (attachments != null) {
            this.attachments.addAll(attachments);
        }
        return this;
    }

    MimeMessageBuilder setHtmlBody(String htmlBody) {
        this.htmlBody = htmlBody;
        return this;
    }

    MimeMessageBuilder setPlainBody(String plainBody) {
        this.plainBody = plainBody;
        return this;
    }

    /**
     * Leaves setBody with no html, so it falls through to an empty text/plain body.
     */
    MimeMessageBuilder setEmptyBody() {
        this.htmlBody = null;
        this.plainBody = "";
        return this;
    }

    /**
     * Attachment contents are read here, through the context.
     */
    MimeMessage build(Session session, Context context) throws MessagingException, IOException {
        MimeMessage message = new MimeMessage(session);
        // The charset lets a non-ASCII subject be encoded in the header.
        message.setSubject(subject, CHARSET);
        message.setSentDate(date);
        // Without a sender no From header is written here.
        if (from != null) {
            message.setFrom(new InternetAddress(from));
        }
        for (int i = 0; i < recipients.size(); i++) {
            // Non-strict parsing of each comma separated list; an unparsable list throws
            // AddressException and build fails.
            message.addRecipients(recipientTypes.get(i).type, InternetAddress.parse(recipients.get(i), false));
        }
        if (attachments.isEmpty()) {
            setBody(message);
        } else {
            // The body becomes the first part, and attachments follow in the order they were
            // given.
            MimeMultipart mixed = new MimeMultipart("mixed");
            MimeBodyPart bodyPart = new MimeBodyPart();
            setBody(bodyPart);
            mixed.addBodyPart(bodyPart);
            for (MailAttacheEntry attachment : attachments) {
                mixed.addBodyPart(attachmentPart(attachment, context));
            }
            message.setContent(mixed);
        }
        // Must come after the content is set, since it updates the MIME headers from that content.
        message.saveChanges();
        return message;
    }

    private void setBody(Part part) throws MessagingException {
        // TextUtils.isEmpty treats null and "" alike, so an empty html string counts as no html.
        boolean hasHtml = !TextUtils.isEmpty(htmlBody);
        boolean hasPlain = !TextUtils.isEmpty(plainBody);
        // With both bodies the plain part goes first and the html part last; in
        // multipart/alternative the last part is the preferred one.
        if (hasHtml && hasPlain) {
            Multipart alternative = new MimeMultipart("alternative");
            alternative.addBodyPart(textPart(plainBody, "plain"));
            alternative.addBodyPart(textPart(htmlBody, "html"));
            part.setContent(alternative);
        } else if (hasHtml) {
            part.setContent(htmlBody, "text/html; charset=" + CHARSET);
        } else {
            // With neither body set, the part still gets an empty text/plain body.
            part.setContent(plainBody == null ? "" : plainBody, "text/plain; charset=" + CHARSET);
        }
    }

    private static MimeBodyPart textPart(String text, String subtype) throws MessagingException {
        MimeBodyPart part = new MimeBodyPart();
        part.setText(text, CHARSET, subtype);
        return part;
    }

    private static MimeBodyPart attachmentPart(MailAttacheEntry attachment, Context context) throws MessagingException, IOException {
        MimeBodyPart part = new MimeBodyPart();
        part.setDataHandler(new DataHandler(new AttachmentDataSource(attachment, context)));
        // Non-ASCII names become RFC 2047 encoded words; ASCII names pass through unchanged.
        part.setFileName(MimeUtility.encodeText(attachment.getFullName(), CHARSET, null));
        if (!TextUtils.isEmpty(attachment.getCid())) {
            // The angle brackets form the Content-ID header value, which an html body's cid:
            // reference can point to; such parts are shown inline.
            part.setContentID("<" + attachment.getCid() + ">");
            part.setDisposition(Part.INLINE);
        } else {
            part.setDisposition(Part.ATTACHMENT);
        }
        return part;
    }

    /**
     * Reads the attachment only when the message is written out.
     */
    private static class AttachmentDataSource implements DataSource {
        private final MailAttacheEntry attachment;
        private final Context context;

        AttachmentDataSource(MailAttacheEntry attachment, Context context) {
            this.attachment = attachment;
            this.context = context;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            // A new stream is opened on each call, so the data handler can read the attachment
            // again if needed.
            return attachment.getInputStreamBlocking(context);
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            throw new IOException("Attachments are read only");
        }

        @Override
        public String getContentType() {
            String type = attachment.getContentType();
            // Attachments with no known type fall back to a generic binary type.
            return TextUtils.isEmpty(type) ? "application/octet-stream" : type;
        }

        @Override
        public String getName() {
            return attachment.getFullName();
        }
    }
}
