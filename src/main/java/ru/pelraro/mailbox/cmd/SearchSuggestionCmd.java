/*
 * Gathers contact suggestions and recent searches for search input. The constructor queues a
 * session-id request. When it succeeds, a people search using the returned hash and a select of
 * recent searches are queued. A successful people search replaces results with its suggestions,
 * each given a lowercase search key, and a database response replaces recentSearches. Both lists
 * start empty, so a failed step leaves its list empty.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.fragments.mailbox.SearchSuggestion;
import ru.pelraro.mailbox.cmd.server.BaseMailboxCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.cmd.server.GetSearchSessionIdCommand;
import ru.pelraro.mailbox.cmd.server.SearchPeopleCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.RecentMailboxSearch;
import ru.pelraro.utils.LayoutTranslator;

public class SearchSuggestionCmd extends BaseMailboxCommand {

    /**
     * Replaced wholesale on each successful people search, never appended to.
     */
    private List<SearchSuggestion> results = new ArrayList<>();
    private List<RecentMailboxSearch> recentSearches = new ArrayList<>();

    public SearchSuggestionCmd(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
        GetSearchSessionIdCommand.Params params = new GetSearchSessionIdCommand.Params(mailboxContext);
        addCommand(new GetSearchSessionIdCommand(context, params));
    }

    public List<SearchSuggestion> getResults() {
        return results;
    }

    public List<RecentMailboxSearch> getRecentSearches() {
        return recentSearches;
    }

    @CheckForNull
    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> cmd, CommandContext context) {
        T res = super.onExecuteCommand(cmd, context);
        if (cmd instanceof GetSearchSessionIdCommand && CommandStatusUtils.statusOK(res)) {
            GetSearchSessionIdCommand shcmd = (GetSearchSessionIdCommand) cmd;
            GetSearchSessionIdCommand.AbjsHashResult sessionId =
                    shcmd.getOkData((CommandStatus) res);
            SearchPeopleCommand.Params params = new SearchPeopleCommand.Params(getMailboxContext(), sessionId.getHash());
            addCommand(new SearchPeopleCommand(mContext, params));
            addCommand(new SelectRecentSearchesCommand(mContext, null));
        } else if (cmd instanceof SearchPeopleCommand && CommandStatusUtils.statusOK(res)) {
            SearchPeopleCommand spcmd = (SearchPeopleCommand) cmd;
            SearchPeopleCommand.SearchPeopleData data =
                    spcmd.getOkData((CommandStatus) res);
            // Copied into a new list; the suggestion objects themselves are shared and get their
            // keys set below.
            results = new ArrayList<>(data.getSuggestions());
            applySearchKeys();
        } else if (cmd instanceof SelectRecentSearchesCommand && res instanceof AsyncDbHandler.CommonResponse) {
            AsyncDbHandler.CommonResponse data = (AsyncDbHandler.CommonResponse) res;
            recentSearches = data.getList();
        }
        return res;
    }

    private void applySearchKeys() {
        for (SearchSuggestion result : results) {
            String key = buildSearchKey(result.getName(), result.getEmail());
            result.setSearchKey(key);
        }
    }

    private String buildSearchKey(String name, String email) {
        // The key is name, email and the LayoutTranslator forms of both, concatenated and
        // lowercased. name must be non-null, since the StringBuilder constructor throws on null.
        return new StringBuilder(name).append(email).append(LayoutTranslator.getInstance().translate(name))
                .append(LayoutTranslator.getInstance().translate(email)).toString().toLowerCase();
    }
}
