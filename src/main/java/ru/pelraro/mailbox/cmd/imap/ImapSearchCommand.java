/*
 * Slices one page out of the pre-search matches and groups that page by folder, so each folder's
 * messages are fetched in one call. It then merges the converted messages back into newest-first
 * order. The result carries the page and the total number of matches, so callers can count pages.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import com.sun.mail.imap.IMAPStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Fetches and converts one page of the matches of a pre-search; the matches carry their open
 * folders, so no store is needed.
 */
class ImapSearchCommand extends BaseMessagesFetchCommand<ImapSearchCommand.SearchParams, ImapSearchCommand.SearchData> {

    ImapSearchCommand(Context context, SearchParams params) {
        // Null goes to the base class as the second argument; the matches hold their own open
        // folders.
        super(params, null);
    }

    @Override
    protected boolean isSessionConnected() {
        return true;
    }

    @Override
    protected SearchData execute(IMAPStore store) throws MessagingException, IOException, CancelledException {
        List<ImapPreSearchCommand.Found> found = getParams().found;
        // Both bounds are clamped to the list size. With page 2, size 20 and 30 matches, from = 20
        // and to = 30, so the page has 10 items. A page number of 0 or less gives from = 0, and a
        // page past the end gives an empty slice. A negative page size makes to smaller than from,
        // and subList then throws.
        int from = Math.min(found.size(), Math.max(0, (getParams().pageNumber - 1) * getParams().pageSize));
        int to = Math.min(found.size(), from + getParams().pageSize);
        // Keeps the folders in the order their first match appears.
        Map<MailBoxFolder, List<Message>> byFolder = new LinkedHashMap<>();
        for (ImapPreSearchCommand.Found item : found.subList(from, to)) {
            List<Message> messages = byFolder.get(item.getFolder());
            if (messages == null) {
                messages = new ArrayList<>();
                byFolder.put(item.getFolder(), messages);
            }
            messages.add(item.getMessage());
        }
        List<MailMessage> page = new ArrayList<>();
        for (Map.Entry<MailBoxFolder, List<Message>> entry : byFolder.entrySet()) {
            Message[] messages = entry.getValue().toArray(new Message[0]);
            // The list is never empty, since a list is only created when a message is added to it,
            // so its first message gives the open folder.
            Folder folder = messages[0].getFolder();
            page.addAll(fetchMailMessages(folder, entry.getKey(), messages));
        }
        // Grouping by folder broke the match order, so the page is sorted again across all
        // folders.
        Collections.sort(page, new MailMessageComparator());
        // The total counts every match, not just those on this page.
        return new SearchData(page, found.size());
    }

    static class SearchParams {
        private final int pageNumber;
        private final int pageSize;
        private final List<ImapPreSearchCommand.Found> found;

        /**
         * Pages are numbered from 1.
         */
        SearchParams(int pageNumber, int pageSize, List<ImapPreSearchCommand.Found> found) {
            this.pageNumber = pageNumber;
            this.pageSize = pageSize;
            this.found = found;
        }
    }

    static class SearchData {
        private final List<MailMessage> messages;
        private final int total;

        SearchData(List<MailMessage> messages, int total) {
            this.messages = messages;
            this.total = total;
        }

        List<MailMessage> getMessages() {
            return messages;
        }

        int getTotal() {
            return total;
        }
    }
}
