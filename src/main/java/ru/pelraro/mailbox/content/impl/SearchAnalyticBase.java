package ru.pelraro.mailbox.content.impl;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * The values a search analytics event reports about a search: whether it found anything, which
 * field the query was typed into, and which filters were on.
 */
abstract class SearchAnalyticBase {

    protected abstract MailboxSearch getMailboxSearch();

    protected boolean hasResult() {
        MailboxSearch search = getMailboxSearch();
        return search.getServerItemsCount() > 0 || search.getLoadedItemsCount() > 0;
    }

    /**
     * The field searched: "all" for free text, else "from", "to" or "subject"; "none" without a
     * query.
     */
    protected String getTab() {
        MailboxSearch search = getMailboxSearch();
        if (search.getText() != null) {
            return "all";
        } else if (search.getFrom() != null) {
            return "from";
        } else if (search.getTo() != null) {
            return "to";
        } else if (search.getSubject() != null) {
            return "subject";
        }
        return "none";
    }

    protected boolean getUnread() {
        return getMailboxSearch().isUnread();
    }

    protected boolean getAttach() {
        return getMailboxSearch().isWithAttachments();
    }

    protected boolean getDate() {
        return getMailboxSearch().getBeginDate() != null;
    }

    /**
     * The statistic name of the folder searched in, or "all" across the account.
     */
    protected String getFolder() {
        MailBoxFolder folder = getMailboxSearch().getFolder();
        return folder == null ? "all" : MailBoxFolder.getStatisticName(folder.getId());
    }

    protected String getCategory() {
        return getMailboxSearch().getTransactionCategory() == null ? "none" : getMailboxSearch().getTransactionCategory().name();
    }
}
