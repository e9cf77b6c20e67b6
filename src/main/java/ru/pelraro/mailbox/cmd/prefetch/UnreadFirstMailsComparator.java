package ru.pelraro.mailbox.cmd.prefetch;

import java.util.Comparator;

import ru.pelraro.mailbox.content.MailMessage;

/**
 * Prefetch order for the messages of threads: unread messages first, then those in the given
 * folder, then newest first.
 */
class UnreadFirstMailsComparator implements Comparator<MailMessage> {

    private final long folderId;

    UnreadFirstMailsComparator(long folderId) {
        this.folderId = folderId;
    }

    @Override
    public int compare(MailMessage lhs, MailMessage rhs) {
        if (lhs.isUnread() != rhs.isUnread()) {
            return lhs.isUnread() ? -1 : 1;
        }
        boolean lhsInFolder = lhs.getFolderId() == folderId;
        boolean rhsInFolder = rhs.getFolderId() == folderId;
        if (lhsInFolder != rhsInFolder) {
            return lhsInFolder ? -1 : 1;
        }
        return rhs.getDate().compareTo(lhs.getDate());
    }
}
