/*
 * Holds one page of search results: the messages, the total item count reported by the server and
 * the search they belong to. These are exposed as paired collections, with the messages as keys
 * and that single search as the only value.
 */
package ru.pelraro.mailbox.cmd;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.server.PairedCollections;
import ru.pelraro.mailbox.content.MailMessage;

public class SearchResult implements PairedCollections<MailMessage, MailboxSearch> {
    private final List<MailMessage> messages;
    private final int serverItemsCount;
    private final MailboxSearch search;

    public SearchResult(List<MailMessage> messages, int serverItemsCount, MailboxSearch search) {
        // Wrapped as a read-only view, so later changes to the passed list still show through it.
        this.messages = Collections.unmodifiableList(messages);
        this.serverItemsCount = serverItemsCount;
        this.search = search;
    }

    public int getServerItemsCount() {
        return serverItemsCount;
    }

    public List<MailMessage> getMessages() {
        return messages;
    }

    @Override
    public Collection getKeys() {
        return getMessages();
    }

    @Override
    public Collection<MailboxSearch> getValues() {
        // Always a one-element list.
        return Collections.singletonList(search);
    }
}
