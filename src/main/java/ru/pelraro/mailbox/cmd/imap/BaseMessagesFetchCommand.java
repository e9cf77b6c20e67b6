/*
 * Base for IMAP commands that batch-fetch message attributes from a folder and turn javax.mail
 * messages into MailMessage records. Each fetch helper builds a FetchProfile, so one folder.fetch
 * call loads the named items for the whole array before single messages are read.
 * fetchMailMessages loads every item that convertMessage then reads. Attachment detection walks
 * the MIME tree recursively, through containsAttachment and isAttachment.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.text.TextUtils;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;
import com.sun.mail.imap.IMAPStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.BodyPart;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.UIDFolder;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailPriority;

abstract class BaseMessagesFetchCommand<P, V> extends ImapCommand<P, V> {
    /**
     * Captures only the leading digit of an X-Priority value and ignores the rest. "2 (High)"
     * gives 2, while a value that starts with a space or a letter does not match.
     */
    private static final Pattern PRIORITY_PATTERN = Pattern.compile("(\\d).*");

    public BaseMessagesFetchCommand(P param, IMAPStore store) {
        super(param, store);
    }

    /**
     * These helpers only load data into the given Message objects and return nothing. The messages
     * must belong to the folder that is passed in.
     */
    protected void fetchUidAndDate(Folder folder, Message[] messages) throws MessagingException {
        FetchProfile fp = new FetchProfile();
        fp.add(UIDFolder.FetchProfileItem.UID);
        fp.add(IMAPFolder.FetchProfileItem.INTERNALDATE);
        folder.fetch(messages, fp);
    }

    protected void fetchInternalDate(Folder folder, Message[] messages) throws MessagingException {
        FetchProfile fp = new FetchProfile();
        fp.add(IMAPFolder.FetchProfileItem.INTERNALDATE);
        folder.fetch(messages, fp);
    }

    protected void fetchUid(Folder folder, Message[] messages) throws MessagingException {
        FetchProfile fp = new FetchProfile();
        fp.add(UIDFolder.FetchProfileItem.UID);
        folder.fetch(messages, fp);
    }

    protected List<MailMessage> fetchMailMessages(Folder folder, MailBoxFolder mailBoxFolder, Message[] messages) throws MessagingException {
        FetchProfile fp = new FetchProfile();
        fp.add(UIDFolder.FetchProfileItem.UID);
        fp.add(IMAPFolder.FetchProfileItem.INTERNALDATE);
        fp.add(IMAPFolder.FetchProfileItem.FLAGS);
        fp.add(IMAPFolder.FetchProfileItem.ENVELOPE);
        fp.add(IMAPFolder.FetchProfileItem.CONTENT_INFO);
        // Header names in a profile ask the server for those headers in the same fetch, ready for
        // parsePriority and getSentDate.
        fp.add("X-Priority");
        fp.add("Date");
        folder.fetch(messages, fp);
        return convertMessages(messages, mailBoxFolder);
    }

    private List<MailMessage> convertMessages(Message[] messages, MailBoxFolder mailBoxFolder) throws MessagingException {
        List<MailMessage> mailMessages = new ArrayList<>(messages.length);
        for (Message message : messages) {
            // Each message is cast to IMAPMessage, so any message that is not from an IMAP folder
            // throws ClassCastException.
            mailMessages.add(convertMessage((IMAPMessage) message, mailBoxFolder));
        }
        return mailMessages;
    }


    private MailMessage convertMessage(IMAPMessage message, MailBoxFolder mailBoxFolder) throws MessagingException {
        ImapValuesConverter converter = getValuesConverter();
        MailMessage msg = new MailMessage();
        final Date sentDate = message.getSentDate();
        final IMAPFolder folder = (IMAPFolder) message.getFolder();
        // getSentDate is null when the Date header is missing or cannot be parsed. In that case
        // the server's internal (received) date is used.
        if (sentDate != null) {
            msg.setDate(sentDate);
        } else {
            msg.setDate(message.getReceivedDate());
        }

        // The id is built from the folder full name, the internal date in milliseconds and the
        // UID. getReceivedDate must be non-null here, or a NullPointerException follows, which is
        // why the profile includes INTERNALDATE and UID.
        msg.setId(converter.createMessageId(folder.getFullName(), message.getReceivedDate().getTime(), folder.getUID(message)));
        msg.setAccountName(mailBoxFolder.getAccountName());
        msg.setFolderId(mailBoxFolder.getId());
        // A null subject becomes an empty string, and any other subject is trimmed.
        msg.setSubject(message.getSubject() == null ? "" : message.getSubject().trim());
        msg.setFrom(converter.convertAddresses(message.getFrom()));
        msg.setTo(converter.convertAddresses(message.getRecipients(Message.RecipientType.TO)));
        // Unread means that the SEEN flag is absent.
        msg.setUnread(!message.isSet(Flags.Flag.SEEN));
        msg.setFlagged(message.isSet(Flags.Flag.FLAGGED));
        msg.setReplied(message.isSet(Flags.Flag.ANSWERED));
        msg.setPriority(parsePriority(message));
        msg.setHasAttaches(hasAttachments(message));

        return msg;
    }

    private MailPriority parsePriority(IMAPMessage message) throws MessagingException {
        String[] xPriorities = message.getHeader("X-Priority");
        // Only the first X-Priority value is read. A missing header, or a value that does not
        // match, gives NORMAL.
        if (xPriorities != null && xPriorities.length > 0) {
            Matcher matcher = PRIORITY_PATTERN.matcher(xPriorities[0]);
            if (matcher.matches()) {
                // The group is a single digit, so parseInt cannot fail or overflow here.
                return new MailPriority.Parser().parsePriority(Integer.parseInt(matcher.group(1)));
            }
        }
        return MailPriority.NORMAL;
    }

    /**
     * Only multipart messages can report attachments, and a single-part message returns false. A
     * MessagingException while reading the content is swallowed and gives false, whereas an
     * IOException is rethrown wrapped in a MessagingException.
     */
    public boolean hasAttachments(Message message) throws MessagingException {
        boolean hasAttachments = false;
        try {
            if (message.isMimeType(MimeType.MULTIPART.toString())) {
                Multipart mp = (Multipart) message.getContent();
                hasAttachments = containsAttachment(mp);
            }
        } catch (MessagingException me) {
            // ignore
        } catch (IOException ioe) {
            throw new MessagingException("Cannot get content of message", ioe);
        }
        return hasAttachments;
    }

    private boolean containsAttachment(Multipart mp) throws MessagingException, IOException {
        boolean hasAttachments = false;
        // The loop stops at the first attachment it finds. A multipart with zero parts gives
        // false.
        for (int i = 0; i < mp.getCount(); i++) {
            BodyPart mpart = mp.getBodyPart(i);
            if (isAttachment(mpart)) {
                hasAttachments = true;
                break;
            }
        }
        return hasAttachments;
    }

    private boolean isAttachment(BodyPart mpart) throws IOException, MessagingException {
        boolean hasAttachments = false;
        // A nested multipart is searched recursively. A leaf counts only with disposition
        // "attachment" (any case) and a non-empty file name, so inline parts and unnamed
        // attachments are not counted.
        if (mpart.isMimeType(MimeType.MULTIPART.toString())) {
            hasAttachments = containsAttachment((Multipart) mpart.getContent());
        } else {
            String disposition = mpart.getDisposition();
            if (Part.ATTACHMENT.equalsIgnoreCase(disposition) && !TextUtils.isEmpty(mpart.getFileName())) {
                hasAttachments = true;
            }
        }
        return hasAttachments;
    }
}
