/*
 * Parses a message's MIME structure in one recursive walk started from the constructor, so the
 * results are complete once the object exists. Every part below the root gets a MessagePart with a
 * dotted number built from zero-based child indexes. Multipart parts are descended into, and leaf
 * text parts that are not attachments fill the html and plain bodies. MessagePart wraps a part
 * with its parsed Content-Type and answers the type, disposition, name, size and Content-ID
 * questions about it.
 */
package ru.pelraro.mailbox.cmd.imap;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;

/**
 * Walks the MIME tree of a message once: the text bodies to show, and every part below the
 * message with its number ("0" is the message, "0.1.0" the first part of its second part).
 */
class ImapMessageParser {

    /**
     * Filled in walk order: each container comes before its children, and children follow in index
     * order.
     */
    private final List<MessagePart> parts = new ArrayList<>();
    private final MessageBodies bodies = new MessageBodies();

    ImapMessageParser(Part message) throws MessagingException {
        try {
            // The root takes number "0" and is not listed itself; its children become "0.0", "0.1"
            // and so on.
            walk(message, "0");
        } catch (IOException e) {
            // An IOException raised while reading content is wrapped, so callers handle
            // MessagingException only.
            throw new MessagingException("Cannot read the message structure", e);
        }
    }

    MessageBodies getBodies() {
        return bodies;
    }

    List<MessagePart> getParts() {
        // This is a read-only view, so callers cannot add or remove parts.
        return Collections.unmodifiableList(parts);
    }

    /**
     * The first html and the first plain text part that are not attachments become the bodies.
     */
    private void walk(Part part, String number) throws MessagingException, IOException {
        MessagePart messagePart = new MessagePart(part, number);
        if (!"0".equals(number)) {
            parts.add(messagePart);
        }
        if (messagePart.isContainer()) {
            // A part whose primary type is multipart is cast to Multipart, which relies on
            // getContent returning one for such a part.
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                // Each level appends the child index. For example, the fourth child of the third
                // part is "0.2.3".
                walk(multipart.getBodyPart(i), number + "." + i);
            }
        } else if (!messagePart.isAttachment() && messagePart.hasType(MimeTypes.TEXT)) {
            // Only the first html leaf in walk order is kept, and later ones are ignored. Text
            // subtypes other than html and plain are skipped.
            if (messagePart.hasSubtype(MimeTypes.HTML) && bodies.htmlBody == null) {
                bodies.htmlBody = String.valueOf(part.getContent());
            } else if (messagePart.hasSubtype(MimeTypes.PLAIN) && bodies.plainBody == null) {
                bodies.plainBody = String.valueOf(part.getContent());
            }
        }
    }

    static class MessageBodies {
        private String htmlBody;
        private String plainBody;

        @Nullable
        String getHtmlBody() {
            return htmlBody;
        }

        @Nullable
        String getPlainBody() {
            return plainBody;
        }
    }

    static class MessagePart {
        private final Part part;
        private final String partNumber;
        private final ContentType contentType;

        MessagePart(Part part, String partNumber) throws MessagingException {
            this.part = part;
            this.partNumber = partNumber;
            // Parsing here means a malformed Content-Type header fails at construction and stops
            // the whole walk.
            this.contentType = new ContentType(part.getContentType());
        }

        boolean isContainer() {
            return hasType(MimeTypes.MULTIPART);
        }

        /**
         * Marked as an attachment, or carrying a file name without being marked inline.
         */
        boolean isAttachment() throws MessagingException {
            String disposition = part.getDisposition();
            // && binds before ||. A part with no disposition and a file name is an attachment. An
            // inline part with a file name is not. An attachment disposition counts even without a
            // name.
            return Part.ATTACHMENT.equalsIgnoreCase(disposition)
                    || !Part.INLINE.equalsIgnoreCase(disposition) && part.getFileName() != null;
        }

        /**
         * Shown inside the message: marked inline, or referenced by a Content-ID.
         */
        boolean isInlinePart() throws MessagingException {
            // A part can pass both this test and isAttachment, for example a part with an
            // attachment disposition that also has a Content-ID.
            return Part.INLINE.equalsIgnoreCase(part.getDisposition()) || getRawContentId() != null;
        }

        boolean hasType(String type) {
            // Comparisons ignore case, so "TEXT" matches "text".
            return type.equalsIgnoreCase(contentType.getPrimaryType());
        }

        boolean hasSubtype(String subtype) {
            return subtype.equalsIgnoreCase(contentType.getSubType());
        }

        @Nullable
        String getRawContentId() throws MessagingException {
            return part instanceof MimePart ? ((MimePart) part).getContentID() : null;
        }

        @Nullable
        String getName() throws MessagingException {
            String name = part.getFileName();
            if (name == null) {
                return null;
            }
            try {
                return MimeUtility.decodeText(name);
            } catch (UnsupportedEncodingException e) {
                // A name in an unsupported charset is returned undecoded instead of failing.
                return name;
            }
        }

        /**
         * The encoded size as the server reports it; 0 when unknown.
         */
        long getSize() throws MessagingException {
            return Math.max(0, part.getSize());
        }

        String getContentType() {
            // The base type drops parameters, so "text/plain; charset=utf-8" gives "text/plain".
            return contentType.getBaseType();
        }

        String getPartNumber() {
            return partNumber;
        }
    }
}
