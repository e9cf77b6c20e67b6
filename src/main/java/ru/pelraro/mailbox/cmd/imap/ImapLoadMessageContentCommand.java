/*
 * Loads the full content of one message. The message id is mapped to a folder name and UID through
 * the values converter, the folder is opened read-only, and the message is fetched by UID.
 * ImapMessageParser supplies the bodies and parts, and the result is a MailMessageContent.
 * Server-side data (bodies, CC/BCC, reply targets, attachments) is merged with header fields
 * copied from the MailMessage held in MessageParams. The folder is closed in a finally block on
 * success and on failure.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;
import android.text.TextUtils;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;
import com.sun.mail.imap.IMAPStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessageRemovedException;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.mailbox.content.HtmlFormatter;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "ImapLoadMessageContentCommand")
class ImapLoadMessageContentCommand extends ImapCommand {

    private final static Log LOG = Log.getLog(ImapLoadMessageContentCommand.class);

    /**
     * Matches a whole value wrapped in angle brackets and captures what lies between them.
     */
    private static final Pattern ADDRESS_PATTERN = Pattern.compile("<(.*)>");
    private final HtmlFormatter.FormatterParams formatterParams;
    private final Context context;

    @Override
    protected Object execute(IMAPStore store) throws MessagingException, IOException, CancelledException {
        return loadContent(store);
    }

    public ImapLoadMessageContentCommand(Context context, IMAPStore store, MessageParams params) {
        super(params, store);
        // Built once per command and reused for formatting the HTML body.
        formatterParams = new HtmlFormatter.FormatterParams(context);
        this.context = context;
    }

    protected MailMessageContent loadContent(IMAPStore store) throws MessagingException, IOException {
        ImapValuesConverter converter = getValuesConverter();
        // The message id carries both the folder name and the UID, so no search on the server is
        // needed.
        MessageLocation loc = converter.locate(((MessageParams) getParams()).getMessage().getId());
        IMAPFolder folder = (IMAPFolder) store.getFolder(loc.getFolderName());
        try {
            folder.open(Folder.READ_ONLY);
            MailMessage details = ((MessageParams) getParams()).getMessage();
            IMAPMessage message = (IMAPMessage) folder.getMessageByUID(loc.getUid());
            // A null from the UID fetch means the message is no longer on the server; it is
            // reported as MessageRemovedException rather than as an empty result.
            if (message == null) {
                throw new MessageRemovedException("Message not found on server");
            }
            MailMessageContent content = new MailMessageContent();
            ImapMessageParser parser = new ImapMessageParser(message);
            ImapMessageParser.MessageBodies bodies = parser.getBodies();
            content.setBodyHTML(bodies.getHtmlBody());
            content.setBodyPlain(bodies.getPlainBody());
            // The formatted body is derived from the HTML body only, never from the plain one.
            content.setFormattedBody(new HtmlFormatter(formatterParams).format(content.getBodyHTML()).getFormattedHtml());

            // Date, flags, subject, From and To come from the cached MailMessage, not from the
            // server copy just fetched. From fills both from and fromFull.
            content.setMailMessageId(details.getMailMessageId());
            content.setAccount(details.getAccountName());
            content.setFullDate(details.getDate().getTime());
            content.setIsRead(!details.isUnread());
            content.setIsFlagged(details.isFlagged());
            content.setIsReplied(details.isReplied());
            content.setIsForwarded(details.isForwarded());

            content.setSubject(details.getSubject());
            content.setFrom(details.getFrom());
            content.setFromFull(details.getFrom());
            content.setTo(details.getTo());

            content.setCc(converter.convertAddresses(message.getRecipients(Message.RecipientType.CC)));
            content.setBcc(converter.convertAddresses(message.getRecipients(Message.RecipientType.BCC)));

            // Reply goes to the message's Reply-To addresses, or From when there is no Reply-To.
            content.setReplyTo(converter.convertAddresses(message.getReplyTo()));
            // Reply-all lists always start with the sender and leave out the account's own
            // address.
            content.setReplyAllTo(converter.convertAddresses(getRecipientsExcludingAccount(message, Message.RecipientType.TO)));
            content.setReplyAllCC(converter.convertAddresses(getRecipientsExcludingAccount(message, Message.RecipientType.CC)));

            // The cloud attachment and link lists start empty; only regular parts are collected
            // below.
            content.setAttachmentsCloud(new ArrayList<>());
            content.setAttachLinks(new ArrayList<>());
            content.setAttachments(collectAttachments(parser, content));

            return content;
        } finally {
            closeFolder(folder);
        }
    }

    /**
     * Starts from the From addresses, then appends recipients of the given type except those whose
     * address equals the account name exactly, case included. For From a@x, To me@x and b@x, with
     * account me@x, the result is [a@x, b@x]. From is not filtered, and a null recipient list adds
     * nothing.
     */
    private Address[] getRecipientsExcludingAccount(IMAPMessage message, Message.RecipientType recipientType) throws MessagingException {
        List<Address> addresses = new ArrayList<Address>();
        Collections.addAll(addresses, message.getFrom());

        Address[] recipients = message.getRecipients(recipientType);

        if (recipients != null) {
            for (Address address : recipients) {
                if (!((InternetAddress) address).getAddress().equals(((MessageParams) getParams()).message.getAccountName())) {
                    addresses.add(address);
                }
            }
        }

        return addresses.toArray(new Address[addresses.size()]);
    }

    /**
     * Non-container parts marked as attachments become ATTACHMENT. A part that is not an
     * attachment becomes INLINE only if it is an inline part and is either a container or a
     * text/html leaf. Any other part, such as an inline image that is not flagged as an
     * attachment, produces nothing.
     */
    private List<Attach> collectAttachments(ImapMessageParser parser, MailMessageContent parent) throws MessagingException {
        List<Attach> attachments = new ArrayList<Attach>();
        for (ImapMessageParser.MessagePart mp : parser.getParts()) {

            boolean produceAttachment = !mp.isContainer() && mp.isAttachment();
            boolean produceInline = !produceAttachment
                    && (!mp.isContainer() ? (mp.hasType(MimeTypes.TEXT) && mp.hasSubtype(MimeTypes.HTML)) : mp.isContainer());
            produceInline = produceInline && mp.isInlinePart();

            if (produceAttachment) {
                Attach attach = buildAttach(mp, parent);
                attach.setDisposition(Attach.Disposition.ATTACHMENT);
                attachments.add(attach);
            } else if (produceInline) {
                Attach attach = buildAttach(mp, parent);
                attach.setDisposition(Attach.Disposition.INLINE);
                // The stored cid has its angle brackets stripped so it can match references in the
                // HTML.
                attach.setCid(getContentId(mp));
                attachments.add(attach);
            }
        }
        return attachments;
    }

    /**
     * "<img1@x>" becomes "img1@x". Values without surrounding brackets, empty values and null are
     * returned unchanged.
     */
    private String getContentId(final ImapMessageParser.MessagePart mp) throws MessagingException {
        String cid = mp.getRawContentId();
        if (!TextUtils.isEmpty(cid)) {
            Matcher m = ADDRESS_PATTERN.matcher(cid);
            if (m.matches()) {
                cid = m.group(1);
            }
        }
        return cid;
    }

    private Attach buildAttach(ImapMessageParser.MessagePart mp, MailMessageContent parent) throws MessagingException {
        Attach attach = new Attach();
        attach.setMessageContent(parent);
        attach.setAttachName(mp.getName());
        attach.setAccountName(parent.getAccount());
        attach.setAttachBodyLength(mp.getSize());
        attach.setAttachContentType(mp.getContentType());
        // When getFullName is still null after the name is set, the raw Content-ID (brackets
        // included) is used as the name instead.
        if (attach.getFullName() == null) {
            attach.setAttachName(mp.getRawContentId());
        }
        // The part id combines the message id with the part number through the same converter that
        // located the message.
        attach.setPartId(getValuesConverter().partIdFor(((MessageParams) getParams()).getMessage().getId(), mp.getPartNumber()));
        // The prefetch path is computed last, from the parent content and the attach after its
        // other fields are filled.
        attach.setPrefetchPath(AttachmentHelper.getAttachPrefetchLocalPath(context, parent, attach));
        return attach;
    }

    /**
     * Params for this command; equality and hash depend only on the message and handle a null
     * message.
     */
    public static class MessageParams {

        private final MailMessage message;

        public MessageParams(final MailMessage message) {
            this.message = message;
        }

        public MailMessage getMessage() {
            return message;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MessageParams that = (MessageParams) o;

            if (message != null ? !message.equals(that.message) : that.message != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return message != null ? message.hashCode() : 0;
        }
    }

}
