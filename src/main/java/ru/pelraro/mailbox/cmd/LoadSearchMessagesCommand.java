/*
 * Loads search results from the server page by page, accumulates the messages across pages, then
 * merges them into the database in one step. The constructor queues the first search request. Each
 * successful response stores a search record with the server's total count, tags every message
 * with it and adds the messages to the accumulated list. It then either requests another page
 * based on the response's search or queues the merge of everything gathered. A failed page ends
 * the command with that failure, and each request asks for 100 items.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.database.MergeMailItems;
import ru.pelraro.mailbox.cmd.database.MergeSearchMessages;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.PairedCollections;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailMessage;

public class LoadSearchMessagesCommand extends
        BaseLoadMailsCommand<MailMessage, MailboxSearch, MailboxSearch> {

    /**
     * Upper bound passed to the transport's search command with every page request.
     */
    private int maxItems;

    private final LoadMailsParams<MailboxSearch> searchParams;

    /**
     * Offset taken from the initial params and used as the merge offset once paging stops.
     */
    private final int offset;

    /**
     * Bound on accumulated items: paging continues only while fewer items than this have been
     * gathered.
     */
    private final int limit;

    public LoadSearchMessagesCommand(Context context, LoadMailsParams<MailboxSearch> params,
                                     int maxItems, RequestInitiator requestInitiator) {
        super(context, params, requestInitiator);
        this.maxItems = maxItems;
        this.searchParams = params;
        offset = searchParams.getOffset();
        limit = searchParams.getLimit();
        // Queues the first page request on construction. maxItems and searchParams are already set,
        // which buildMainCommand needs.
        performLoad();
    }

    @Override
    protected void performLoad() {
        addCommand(startMainCommand(searchParams));
    }

    /**
     * All three conditions must hold: the page is non-empty, the accumulated count is still below
     * the bound, and the page was full. For example, with a bound of 500, 200 items accumulated
     * and a 100-item page, paging continues; a 60-item page stops it.
     */
    @Override
    boolean hasMorePages(List<MailMessage> loadedMessages, MailboxSearch lastSearch,
                         int itemsPerPage) {
        // a full page of 100 items means the server may have more
        return loadedMessages.size() > 0
                && getAccumulatedItems().size() < itemsPerPage
                && loadedMessages.size() == 100;
    }

    @Override
    long getLastSyncTime() {
        return searchParams.getContainerId().getServerItemsCount();
    }

    @Override
    Command<?, ?> buildMainCommand(LoadMailsParams<MailboxSearch> params, RequestInitiator initiator) {
        // The offset comes from this page's params and the page size is fixed at 100. The
        // accumulated count and maxItems are passed along with them.
        int offset = params.getOffset();
        return params.getMailboxContext()
                .getTransport()
                .createSearchCommand(mContext, params.getMailboxContext(), offset,
                        100, getAccumulatedItems().size(),
                        maxItems, params.getContainerId());
    }

    @Override
    MergeChunkToDb<? extends MergeChunkToDb.MergeChunkParams<MailMessage>, MailMessage, Integer> buildMergeCommand(
            List<MailMessage> messages, int offsetDelta) {
        // Merges always use the initial search params, not those of later pages.
        return new MergeSearchMessages(mContext, new MergeMailItems.Params<>(messages, searchParams, offsetDelta));
    }

    @Override
    protected <V> V onExecuteCommand(Command<?, V> cmd, CommandContext context) {
        V result = super.onExecuteCommand(cmd, context);
        // A successful search result is expected to be an OK status carrying PairedCollections,
        // and the cast below depends on it.
        if(isMainSuccessful(cmd, result)){
            CommandStatus.OK<PairedCollections <MailMessage,MailboxSearch>> ok =
                    (CommandStatus.OK<PairedCollections <MailMessage,MailboxSearch>>) result;
            PairedCollections <MailMessage,MailboxSearch> searchResult = ok.getData();
            handleSearchResult(searchResult);
        } else if(isMainFailed(cmd, result)){
            // A failed page becomes the command's result, and no merge is queued from this path.
            setResult(result);
        }
        return result;
    }

    void handleSearchResult(PairedCollections<MailMessage, MailboxSearch> results) {
        // Assumes the paired collections are a SearchResult, which carries the server item count.
        SearchResult searchResult = (SearchResult) results;
        // A fresh search record for the original container, carrying the latest server count, is
        // stored before the messages that reference it.
        MailboxSearch mailboxSearch = new MailboxSearch(searchParams.getContainerId());
        mailboxSearch.setServerItemsCount(searchResult.getServerItemsCount());
        storeLoadedItems(Collections.singletonList(mailboxSearch));
        // A SearchResult holds exactly one search in its values; that search seeds the next page's
        // params.
        MailboxSearch lastSearch = searchResult.getValues().iterator().next();
        // Copied into a mutable list, since SearchResult exposes an unmodifiable one.
        List<MailMessage> loadedMessages = new ArrayList<>(results.getKeys());
        attachSearch(loadedMessages, mailboxSearch);
        addLoadedResults(loadedMessages);
        if (hasMorePages(loadedMessages, lastSearch, limit)) {
            // The next page reuses the original offset and limit but takes its search from the
            // response.
            LoadMailsParams<MailboxSearch> params =
                    new LoadMailsParams<MailboxSearch>(getMailboxContext(), lastSearch,
                            searchParams.getOffset(), searchParams.getLimit());
            Command<?,?> command = startMainCommand(params);
            addCommand(command);
        } else {
            // Paging has stopped, so every accumulated message is merged at the initial offset.
            Command<?,?> command = startMergeCommand(getAccumulatedItems(), offset);
            addCommand(command);
        }
    }

    private void attachSearch(List<MailMessage> loadedMessages, MailboxSearch mailboxSearch) {
        for (MailMessage message : loadedMessages){
            message.setMailboxSearch(mailboxSearch);
        }
    }

    @Override
    protected List<Command> createAdditionalCommands(Collection<Long> mailsIds, Collection<String>
            accountArchiveNames) {
        // Search loads queue no follow-up commands.
        return new ArrayList<>();
    }
}
