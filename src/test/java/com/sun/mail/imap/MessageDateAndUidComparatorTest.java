/*
 * Checks that MessageDateAndUidComparator sorts messages by received date, newest first, and
 * breaks a date tie by the higher UID. The helper builds IMAPMessage objects with no session, an
 * overridden received date and a UID set directly.
 */
package com.sun.mail.imap;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;
import java.util.Date;

import javax.mail.Message;

import org.junit.Test;

public class MessageDateAndUidComparatorTest {

    @Test
    public void newestFirstAndSameDateByHigherUid() {
        Message old = message(1000L, 7L);
        Message sameDateLowUid = message(5000L, 3L);
        Message sameDateHighUid = message(5000L, 9L);
        Message newest = message(9000L, 1L);
        Message[] messages = {old, sameDateLowUid, newest, sameDateHighUid};

        Arrays.sort(messages, new MessageDateAndUidComparator());

        // The received dates are 9000, 5000, 5000 and 1000, which gives the order; the two
        // messages at 5000 are put UID 9 before UID 3.
        assertArrayEquals(new Message[]{newest, sameDateHighUid, sameDateLowUid, old}, messages);
    }

    private static Message message(final long receivedAt, long uid) {
        IMAPMessage message = new IMAPMessage((javax.mail.Session) null) {
            @Override
            public Date getReceivedDate() {
                return new Date(receivedAt);
            }
        };
        message.setUID(uid);
        return message;
    }
}
