package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;

/**
 * The loader of search results that the search sync runs, up to maxItems results.
 */
public class LoadSearchResultsCommand extends LoadSearchMessagesCommand {

    public LoadSearchResultsCommand(Context context, LoadMailsParams<MailboxSearch> params, int maxItems, RequestInitiator initiator) {
        super(context, params, maxItems, initiator);
    }
}
