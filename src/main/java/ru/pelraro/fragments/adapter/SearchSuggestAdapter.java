/*
 * Fills a three-section search suggestion list from the typed query. The Filter runs on a worker
 * thread. It blocks on a remote suggestions command and on a saved-searches database query, and it
 * filters the locally held suggestion items. It then packs the three lists in a fixed order.
 * publishResults hands each list to its section adapter by index and refreshes everything.
 * Sections are found in the inherited sections list by position, so result order and section order
 * must match: index 0 history, 1 local suggestions, 2 remote suggestions.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import ru.pelraro.fragments.mailbox.SearchSuggestion;
import ru.pelraro.fragments.mailbox.SuggestItem;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.SelectRecentSearchesCommand;
import ru.pelraro.mailbox.cmd.SuggestionsCommand;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.RecentMailboxSearch;
import ru.pelraro.util.log.Log;

public class SearchSuggestAdapter extends CompositeAdapter implements Filterable {

    private static final Log LOG = Log.getLog(SearchSuggestAdapter.class);

    /**
     * Orders suggestions by weight, heaviest first. Equal weights compare as 0, so
     * Collections.sort, being stable, keeps their incoming order. Example: weights 3, 7, 5 sort to
     * 7, 5, 3.
     */
    static final Comparator<SearchSuggestion> RECENT_ORDER = new Comparator<SearchSuggestion>() {
        @Override
        public int compare(SearchSuggestion left, SearchSuggestion right) {
            return compareItems(left, right);
        }

        public int compareItems( SearchSuggestion object1,  SearchSuggestion object2) {
            if (object1.getWeight() < object2.getWeight()) {
                return 1;
            } else if (object1.getWeight() > object2.getWeight()) {
                return -1;
            }
            return 0;
        }
    };

    private final Filter filter;
    /**
     * Source list for local filtering. It is set by the constructor, or by the first
     * setSuggestions call while it is still null.
     */
    private List<SuggestItem> items;
    private final Context context;
    private final MailboxContext mailboxContext;

    public SearchSuggestAdapter(Context context, List<SuggestItem> items, MailboxContext mailboxContext) {
        super(context);
        this.context = context;
        this.mailboxContext = mailboxContext;
        this.items = items;
        filter = new SuggestFilter();
    }

    /**
     * Returns at most 5 items whose text contains the query, in list order. A null item list or an
     * empty query gives an empty list. Matching uses String.contains, so it is case-sensitive
     * against the query as passed in, which performFiltering has already lowercased and trimmed.
     * Example: with query "in" and items inbox, spam, index, the result is inbox, index.
     */
    private List<SuggestItem> filterSuggestions(final String filter) {

        List<SuggestItem> filtered = new ArrayList<SuggestItem>();

        if (items != null && !TextUtils.isEmpty(filter)) {

            for (SuggestItem select : items) {
                if (select.getText().contains(filter) && filtered.size() < 5) {
                    filtered.add(select);
                } else if (filtered.size() >= 5) {
                    break;
                }
            }
        }

        return filtered;

    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * Always pushes the list to the section 1 adapter, but adopts it as the filter source only
     * when none is set yet. Later calls leave the list used by filterSuggestions unchanged.
     */
    public void setSuggestions(final List<SuggestItem> suggestions) {
        if (items == null) {
            items = suggestions;
        }
        getSuggestionAdapter().setItems(suggestions);
    }

    @Override
    protected View createHeaderView(String title, int position, View header, ViewGroup parent) {
        // Inflates only when no recycled header is passed in. The title is set every time because
        // a recycled header still shows its previous title.
        if (header == null) {
            header = LayoutInflater.from(getContext()).inflate(R.layout.search_suggest_header, parent, false);
        }
        TextView view = (TextView) header.findViewById(R.id.text);
        view.setText(title);
        return header;
    }

    @Override
    public void notifyDataSetChanged() {
        getRecentAdapter().notifyDataSetChanged();
        getSuggestionAdapter().notifyDataSetChanged();
        getHistoryAdapter().notifyDataSetChanged();
        super.notifyDataSetChanged();
    }

    /**
     * Sections are fixed by index: 0 history, 1 local suggestions, 2 remote suggestions. Each
     * getter casts, so a different adapter type at that index throws ClassCastException.
     */
    private SearchSuggestionAdapter getRecentAdapter() {
        return (SearchSuggestionAdapter) sections.get(2).adapter;
    }

    private FolderValidator getSuggestionAdapter() {
        return (FolderValidator) sections.get(1).adapter;
    }

    private RecentSearchAdapter getHistoryAdapter() {
        return (RecentSearchAdapter) sections.get(0).adapter;
    }

    /**
     * Filter responsible for filtering user queries and suggestions.
     */
    private class SuggestFilter extends Filter {

        /**
         * Runs on the Filter's worker thread, so blocking on the commands' futures with get() does
         * not stall the UI. A null query, or one that is blank after lowercasing and trimming,
         * returns three empty lists without running any command.
         */
        @Override
        protected Filter.FilterResults performFiltering(final CharSequence sequence) {
            if (sequence == null) {
                return emptyResults();
            } else {
                CharSequence filterString = sequence.toString().toLowerCase().trim();

                if (TextUtils.isEmpty(filterString.toString())) {
                    return emptyResults();
                } else {


                    // get remote suggestions
                    Context applicationContext = context.getApplicationContext();
                    // The remote command uses the application context. getSuggestions is called
                    // even when execution threw, since both exception types are only logged.
                    final SuggestionsCommand suggestionsCommand = new SuggestionsCommand(applicationContext, mailboxContext, filterString.toString());
                    try {
                        suggestionsCommand.execute(RequestArbiter.from(applicationContext))
                                .get();
                    } catch (InterruptedException e) {
                        LOG.i("Unable to execute GetSearchSuggestions command", e);
                    } catch (ExecutionException e) {
                        LOG.i("Unable to execute GetSearchSuggestions command", e);
                    }
                    List<SearchSuggestion> suggestions = suggestionsCommand.getSuggestions();

                    // get saved suggestions

                    final SelectRecentSearchesCommand selectRecentSuggestionsCommand =
                            new SelectRecentSearchesCommand(getContext(),
                                    TextUtils.isEmpty(filterString) ? null : filterString.toString());
                    try {
                        selectRecentSuggestionsCommand.execute(RequestArbiter.from(getContext()))
                                .get();
                    } catch (ExecutionException e) {
                        LOG.i("Unable to execute SelectRecentSearchesCommand command", e);
                    } catch (InterruptedException e) {
                        LOG.i("Unable to execute SelectRecentSearchesCommand command", e);
                    }

                    List<RecentMailboxSearch> forSuggestion;
                    // A database result that is not OK yields an empty history list, so the
                    // history section never receives null from this path.
                    if (DatabaseCommand.statusOK(selectRecentSuggestionsCommand.getResult())) {
                        forSuggestion = ((AsyncDbHandler.CommonResponse) selectRecentSuggestionsCommand.getResult()).getList();
                    } else {
                        forSuggestion = new ArrayList<RecentMailboxSearch>();
                    }

                    // Remote suggestions are sorted heaviest first before they reach section 2.
                    if (!suggestions.isEmpty()) {
                        Collections.sort(suggestions, RECENT_ORDER);
                    }
                    return buildResults(filterSuggestions(filterString.toString()), suggestions, forSuggestion);
                }
            }
        }

        /**
         * Runs on the UI thread with the list built by buildResults. The section adapters take
         * lists 0, 1 and 2 in that order, and notifyDataSetChanged runs even when no result list
         * arrived.
         */
        @Override
        protected void publishResults(final CharSequence sequence, Filter.FilterResults filterResults) {
            List<List> results = (List<List>) filterResults.values;
            if (results != null && results.size() > 1) {
                getHistoryAdapter().setItems(results.get(0));
                getSuggestionAdapter().setItems(results.get(1));
                getRecentAdapter().setItems(results.get(2));
            }
            notifyDataSetChanged();
        }

        /**
         * Packs the lists in section order: history, local, remote. The reported count covers only
         * the local and remote suggestions, not the saved searches. Example: 2 local plus 3 remote
         * with 4 saved searches gives a count of 5.
         */
        private Filter.FilterResults buildResults(List<SuggestItem> suggestions, List<SearchSuggestion> recentSuggestions, List<RecentMailboxSearch> recentQueries) {
            List<List> results = new ArrayList<List>();
            results.add(recentQueries);
            results.add(suggestions);
            results.add(recentSuggestions);
            Filter.FilterResults filterResults = new Filter.FilterResults();
            filterResults.values = results;
            filterResults.count = suggestions.size() + recentSuggestions.size();
            return filterResults;
        }

        /**
         * Keeps the same three-list shape as a real result, so publishResults clears every section
         * instead of skipping the update.
         */
        private Filter.FilterResults emptyResults() {
            return buildResults(new ArrayList<SuggestItem>(), new ArrayList<SearchSuggestion>(), new ArrayList<RecentMailboxSearch>());
        }
    }

}
