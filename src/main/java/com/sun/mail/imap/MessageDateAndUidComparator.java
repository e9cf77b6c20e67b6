package com.sun.mail.imap;

import java.util.Comparator;
import java.util.Date;

import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * Orders IMAP messages newest first: by received (internal) date, and messages received at the
 * same moment by UID, the higher first. It lives in JavaMail's package to read the UID that
 * {@link IMAPMessage} keeps once fetched; only messages sharing a date need it.
 */
public class MessageDateAndUidComparator implements Comparator<Message> {

    @Override
    public int compare(Message lhs, Message rhs) {
        int byDate = compareDates(receivedDate(rhs), receivedDate(lhs));
        return byDate != 0 ? byDate : Long.compare(uid(rhs), uid(lhs));
    }

    private static int compareDates(Date lhs, Date rhs) {
        if (lhs == null || rhs == null) {
            return lhs == rhs ? 0 : (lhs == null ? -1 : 1);
        }
        return lhs.compareTo(rhs);
    }

    private static Date receivedDate(Message message) {
        try {
            return message.getReceivedDate();
        } catch (MessagingException e) {
            throw new IllegalStateException("Received date is not available", e);
        }
    }

    private static long uid(Message message) {
        return message instanceof IMAPMessage ? ((IMAPMessage) message).getUID() : -1L;
    }
}
