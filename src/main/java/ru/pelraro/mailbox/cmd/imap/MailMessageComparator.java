package ru.pelraro.mailbox.cmd.imap;

import java.util.Comparator;

import ru.pelraro.mailbox.content.MailMessage;

/**
 * Newest first; messages of the same date by id, so the order is stable.
 */
class MailMessageComparator implements Comparator<MailMessage> {

    @Override
    public int compare(MailMessage lhs, MailMessage rhs) {
        int byDate = rhs.getDate().compareTo(lhs.getDate());
        return byDate != 0 ? byDate : rhs.getId().compareTo(lhs.getId());
    }
}
