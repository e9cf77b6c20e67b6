/*
 * Loads one page of a folder's messages. The request gives a folder and a range of positions; the
 * folder is opened read-only and internal dates are fetched over a window wider than the page. The
 * window is sorted by date and UID, the requested slice is copied out, and fetchMailMessages
 * converts it. The returned folder is a copy of the requested MailBoxFolder with fresh counters. A
 * folder that cannot hold messages or is empty is never opened, and the request's own folder comes
 * back with an empty list.
 */
package ru.pelraro.mailbox.cmd.imap;

import com.sun.mail.imap.IMAPStore;
import com.sun.mail.imap.MessageDateAndUidComparator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "ImapLoadMessagesCommand")
class ImapLoadMessagesCommand extends BaseMessagesFetchCommand {

    private static final Log LOG = Log.getLog(ImapLoadMessagesCommand.class);

    @Override
    protected Object execute(IMAPStore store) throws MessagingException, IOException, CancelledException {
        return loadMessages(store);
    }

    public ImapLoadMessagesCommand(RangeParams params, IMAPStore store) {
        super(params, store);
    }

    protected FetchResult loadMessages(IMAPStore store) throws MessagingException, CancelledException {
        String msg = String.format("Processing request for messages range %d:%d in folder %s"
                , ((RangeParams) getParams()).getRange().getStart(), ((RangeParams) getParams()).getRange().getEnd()
                , ((RangeParams) getParams()).getFolder().getFullName());
        LOG.d(msg);
        FetchResult result;
        Folder folder = store.getFolder(((RangeParams) getParams()).getFolder().getFullName());
        // The message count is read before opening, so empty folders skip opening entirely.
        if ((folder.getType() & Folder.HOLDS_MESSAGES) != 0 && folder.getMessageCount() > 0) {
            try {
                // Folder info and counters are taken before open, while the folder is still
                // closed.
                MailBoxFolder folderInfo = buildFolderInfo(folder);
                folder.open(Folder.READ_ONLY);
                Message[] messages = fetchRange(folder, ((RangeParams) getParams()).getRange());
                // Cancellation is checked between the date fetch and the heavier message
                // conversion.
                throwIfCancelled();
                List<MailMessage> mailMessages = fetchMailMessages(folder, ((RangeParams) getParams()).folder, messages);
                result = new FetchResult(folderInfo, mailMessages);
            } finally {
                closeFolder(folder);
            }
        } else {
            result = new FetchResult(((RangeParams) getParams()).folder, Collections.<MailMessage>emptyList());
        }
        return result;
    }

    private MailBoxFolder buildFolderInfo(Folder folder) throws MessagingException {
        MailBoxFolder mailBoxFolder = new MailBoxFolder();
        MailBoxFolder.map(((RangeParams) getParams()).folder, mailBoxFolder);
        mailBoxFolder.setMessagesCount(folder.getMessageCount());
        mailBoxFolder.setUnreadMessagesCount(folder.getUnreadMessageCount());
        return mailBoxFolder;
    }

    /**
     * The window end is the target end rounded up to the next multiple of 500: end 50 gives 500,
     * and end 700 gives 1000. The window is capped at the folder size, shifted to 1-based message
     * numbers, and then moved so it ends at the folder's last message. With 1200 messages and end
     * 50, the window is the last 500 messages by number.
     */
    private Message[] fetchRange(Folder folder, MessageRange range) throws MessagingException {
        MessageRange total = MessageRange.of(0, folder.getMessageCount());
        final MessageRange target = range.intersect(total);
        // fetch a wider range than requested, its end rounded up to a multiple of 500
        MessageRange internalDateRange = MessageRange.of(0, (target.getEnd() / 500 + 1) * 500).
                intersect(total).shift(1);
        internalDateRange = internalDateRange.shift(total.getLength() - internalDateRange.getEnd());
        long startTime = System.currentTimeMillis();
        // JavaMail getMessages takes 1-based inclusive message numbers, which is why the window
        // was shifted by 1.
        Message[] messages = folder.getMessages(internalDateRange.getStart(), internalDateRange.getEnd());
        fetchInternalDate(folder, messages);

        // UIDs are fetched only for messages sharing a received date
        Message[] subset = filterDuplicateDates(messages);
        // The UID is a tie-breaker that the comparator needs only when received dates are equal.
        fetchUid(folder, subset);

        // Sort and store in results.
        Arrays.sort(messages, new MessageDateAndUidComparator());

        // Positions in the requested range index into the sorted window. The window length is at
        // least target's end, so the copy stays inside the array.
        Message[] results = new Message[target.getLength()];
        System.arraycopy(messages, target.getStart(), results, 0, results.length);

        long timeDetailsLoad = System.currentTimeMillis() - startTime;
        // messages is never empty here, because the caller only gets this far when the folder has
        // messages.
        float timePerItemLoad = timeDetailsLoad / (float) messages.length;
        String msg = String.format(
                "Time table fetch took %dms. Approx. %sms per item. %d items fetched.",
                timeDetailsLoad, timePerItemLoad, messages.length);
        LOG.d(msg);
        return results;
    }

    /**
     * Returns every message whose received date occurs more than once, including the first of each
     * group, in the original order. Dates [d1, d2, d1, d3, d2] select positions 0, 1, 2 and 4.
     * Null dates also count as equal to each other.
     */
    private Message[] filterDuplicateDates(Message[] messages) throws MessagingException {
        Set<Date> receivedDates = new HashSet<Date>();
        Set<Date> duplicateDates = new HashSet<Date>();

        for (Message mm : messages) {
            Date rd = mm.getReceivedDate();
            if (receivedDates.contains(rd)) {
                duplicateDates.add(rd);
            } else {
                receivedDates.add(rd);
            }
        }
        ArrayList<Message> duplicates = new ArrayList<Message>(duplicateDates.size() * 2);
        for (Message mm : messages) {
            if (duplicateDates.contains(mm.getReceivedDate())) {
                duplicates.add(mm);
            }
        }
        return duplicates.toArray(new Message[duplicates.size()]);
    }

    /**
     * Request for one folder and range; equality and hash need both fields to be non-null.
     */
    public static class RangeParams {
        private final MailBoxFolder folder;
        private final MessageRange range;

        public RangeParams(final MailBoxFolder folder, final MessageRange range) {
            this.folder = folder;
            this.range = range;
        }

        public MailBoxFolder getFolder() {
            return folder;
        }

        public MessageRange getRange() {
            return range;
        }

        @Override
        public String toString() {
            return "Params{" + "mSelectRange=" + range + '}';
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            RangeParams that = (RangeParams) o;

            return folder.equals(that.folder) && range.equals(that.range);
        }

        @Override
        public int hashCode() {
            return 31 * folder.hashCode() + range.hashCode();
        }
    }

    /**
     * Pairs the folder with refreshed counters with the converted messages, or the request's
     * folder with an empty list.
     */
    public static class FetchResult {
        private final MailBoxFolder folder;
        private final List<MailMessage> messages;

        public FetchResult(MailBoxFolder folder, List<MailMessage> messages) {
            this.folder = folder;
            this.messages = messages;
        }

        public MailBoxFolder getFolder() {
            return folder;
        }

        public List<MailMessage> getMessages() {
            return messages;
        }
    }
}
