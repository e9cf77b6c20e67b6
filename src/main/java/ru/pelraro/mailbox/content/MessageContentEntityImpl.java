/*
 * Keeps an immutable copy of the quoted message's addresses, subject, id, both bodies and date,
 * with a getter for each. A value is built in one of two ways: empty() for a message that quotes
 * nothing, or from() using the linked fields of queued send parameters.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.fragments.mailbox.newmail.LinkedMessageContent;

/**
 * The fields of a message that a reply or forward quotes, held apart from any stored message: a
 * queued message keeps them as its "linked" fields.
 */
public class MessageContentEntityImpl implements LinkedMessageContent {

    private final String mFromFull;
    private final String mFrom;
    private final String mTo;
    private final String mCc;
    private final String mBcc;
    private final String mSubject;
    private final String mId;
    private final String mBodyHtml;
    private final String mBodyPlain;
    /**
     * Filled with 0 by empty().
     */
    private final long mFullDate;

    public MessageContentEntityImpl(String fromFull, String from, String to, String cc, String bcc, String subject,
                                    String id, String bodyHtml, String bodyPlain, long fullDate) {
        mFromFull = fromFull;
        mFrom = from;
        mTo = to;
        mCc = cc;
        mBcc = bcc;
        mSubject = subject;
        mId = id;
        mBodyHtml = bodyHtml;
        mBodyPlain = bodyPlain;
        mFullDate = fullDate;
    }

    /**
     * No message: a new message quotes nothing.
     */
    public static MessageContentEntityImpl empty() {
        // Every string is null and the date is 0.
        return new MessageContentEntityImpl(null, null, null, null, null, null, null, null, null, 0L);
    }

    /**
     * The message that the queued message answers or forwards.
     */
    public static MessageContentEntityImpl from(SendMessagePersistParamsImpl params) {
        // The arguments follow the constructor's order. The id comes from the sending-mode message
        // id, and the plain body comes from getLinkedHtmlBodyPlain.
        return new MessageContentEntityImpl(params.getLinkedFromFull(), params.getLinkedFrom(), params.getLinkedTo(),
                params.getLinkedCc(), params.getLinkedBcc(), params.getLinkedSubject(), params.getSendingModeMessageId(),
                params.getLinkedHtmlBody(), params.getLinkedHtmlBodyPlain(), params.getLinkedDate());
    }

    public String getFromFull() {
        return mFromFull;
    }

    public String getFrom() {
        return mFrom;
    }

    public String getTo() {
        return mTo;
    }

    public String getCC() {
        return mCc;
    }

    public String getBcc() {
        return mBcc;
    }

    public String getSubject() {
        return mSubject;
    }

    public String getId() {
        return mId;
    }

    public String getBodyHTML() {
        return mBodyHtml;
    }

    public String getBodyPlain() {
        return mBodyPlain;
    }

    public long getFullDate() {
        return mFullDate;
    }
}
