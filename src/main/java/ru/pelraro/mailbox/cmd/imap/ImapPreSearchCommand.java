/*
 * Searches each given folder in turn on the server and prefetches the internal date of every match
 * in one batch per folder. The matches are then merged into one list sorted by received date,
 * newest first. Cancellation is checked before each folder, so a cancel takes effect between
 * folders, not inside a search. Folders are never closed here, and a folder that is already open
 * is reused as it is.
 */
package ru.pelraro.mailbox.cmd.imap;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.mail.FetchProfile;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.search.SearchTerm;

import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * Runs the IMAP SEARCH in every given folder and returns all matches, newest first. The folders
 * stay open, so a page of the matches can be fetched afterwards (the session keeps this result).
 */
class ImapPreSearchCommand extends ImapCommand<ImapPreSearchCommand.Params, List<ImapPreSearchCommand.Found>> {

    ImapPreSearchCommand(Params params, IMAPStore store) {
        super(params, store);
    }

    @Override
    protected List<Found> execute(IMAPStore store) throws MessagingException, IOException, CancelledException {
        List<Found> found = new ArrayList<>();
        for (MailBoxFolder mailBoxFolder : getParams().folders) {
            // A cancel raised during the last folder's search is not seen, and the sort still
            // runs.
            throwIfCancelled();
            IMAPFolder folder = (IMAPFolder) store.getFolder(mailBoxFolder.getFullName());
            // An already open folder keeps whatever mode it was opened in, so it is not reopened
            // read-only.
            if (!folder.isOpen()) {
                folder.open(Folder.READ_ONLY);
            }
            Message[] messages = folder.search(getParams().term);
            FetchProfile fp = new FetchProfile();
            fp.add(IMAPFolder.FetchProfileItem.INTERNALDATE);
            // One fetch of INTERNALDATE covers all matches of the folder, so the sort does not
            // query the server per message.
            folder.fetch(messages, fp);
            for (Message message : messages) {
                found.add(new Found(mailBoxFolder, message));
            }
        }
        Collections.sort(found, new Comparator<Found>() {
            @Override
            public int compare(Found lhs, Found rhs) {
                // The arguments are swapped to sort in descending order, so times 100 and 200 put
                // 200 first. Equal times keep their folder order because Collections.sort is
                // stable.
                return Long.compare(rhs.receivedTime(), lhs.receivedTime());
            }
        });
        return found;
    }

    static class Params {
        private final SearchTerm term;
        private final List<MailBoxFolder> folders;

        Params(SearchTerm term, List<MailBoxFolder> folders) {
            this.term = term;
            this.folders = folders;
        }
    }

    /**
     * A matching message and the app's folder it is in.
     */
    static class Found {
        private final MailBoxFolder folder;
        private final Message message;

        Found(MailBoxFolder folder, Message message) {
            this.folder = folder;
            this.message = message;
        }

        MailBoxFolder getFolder() {
            return folder;
        }

        Message getMessage() {
            return message;
        }

        private long receivedTime() {
            try {
                // Messages without a date, or whose date cannot be read, count as 0 and so sort
                // last.
                return message.getReceivedDate() == null ? 0 : message.getReceivedDate().getTime();
            } catch (MessagingException e) {
                return 0;
            }
        }
    }
}
