package ru.pelraro.fragments.mailbox;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.pelraro.fragments.adapter.CompositeAdapter;
import ru.pelraro.fragments.adapter.FolderValidator;
import ru.pelraro.fragments.adapter.MailListFiltersAdapter;
import ru.pelraro.fragments.adapter.RecentSearchAdapter;
import ru.pelraro.fragments.adapter.SearchSuggestAdapter;
import ru.pelraro.fragments.adapter.SearchSuggestionAdapter;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.SearchSuggestionCmd;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.RecentMailboxSearch;
import ru.pelraro.mailbox.content.SnackbarUpdater;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.uikit.dialog.CalendarRangeDialog;

/**
 * The search screen: the user types what to look for and in which field (everywhere, sender,
 * recipient or subject), optionally narrows it to a range of days (picked in the calendar) and to
 * unread, flagged or attached mails, and gets the matching mails of the current account. Each
 * search run is kept as a recent search of the account. The field suggests, as the user types,
 * the recent searches, the people of the address book and the server's suggestions.
 */
public class SearchMailsFragment extends BaseMailboxFragment implements SnackbarHost {

    /**
     * The field a search looks in.
     */
    public enum SearchType {
        TEXT,
        FROM,
        TO,
        SUBJECT
    }

    /** The mails shown of a search: one page, as many as its refresh loads. */
    private static final int PAGE_SIZE = 60;

    private AutoCompleteTextView searchText;
    private Spinner searchType;
    private MailListFiltersAdapter filters;
    private SearchSuggestAdapter suggestions;
    private RecentSearchAdapter recentSearches;
    private ArrayAdapter<String> results;
    private SnackbarUpdater snackbarUpdater;
    private MailboxSearch currentSearch;
    private Date dateFrom;
    private Date dateTo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.search_mails_fragment, container, false);
        searchText = (AutoCompleteTextView) root.findViewById(R.id.search_text);
        searchType = (Spinner) root.findViewById(R.id.search_type);
        searchType.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item,
                new String[]{getString(R.string.tab_all), getString(R.string.tab_from),
                        getString(R.string.tab_to), getString(R.string.tab_subject)}));
        results = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        ((ListView) root.findViewById(R.id.search_results)).setAdapter(results);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(v.getText().toString(), SearchType.values()[searchType.getSelectedItemPosition()]);
                    return true;
                }
                return false;
            }
        });
        recentSearches = new RecentSearchAdapter(getContext(), new ArrayList<RecentMailboxSearch>());
        suggestions = new SearchSuggestAdapter(getContext(), null, CommonDataManager.from(getContext()).getMailboxContext());
        suggestions.addSection(new CompositeAdapter.AdapterSection(getString(R.string.search_recent), recentSearches));
        suggestions.addSection(new CompositeAdapter.AdapterSection(new FolderValidator(getContext())));
        suggestions.addSection(new CompositeAdapter.AdapterSection(getString(R.string.search_people), new SearchSuggestionAdapter(getContext())));
        searchText.setAdapter(suggestions);
        searchText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onSuggestionPicked(suggestions.getItem(position));
            }
        });
        filters = new MailListFiltersAdapter(getContext(), new MailBoxFolder(getString(R.string.mails_search), 0));
        final Spinner filter = (Spinner) root.findViewById(R.id.search_filter);
        filter.setAdapter(filters);
        filter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                filters.setSelectedIndex(position);
                rerun();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        root.findViewById(R.id.search_date_range).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CalendarRangeDialog().show(getFragmentManager(), "calendar_range_dialog");
            }
        });
        executeAccessEvent(new SuggestionsEvent(this));
        snackbarUpdater = new SnackbarUpdater((ViewGroup) root.findViewById(R.id.coordinator_layout), inflater, getContext());
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        snackbarUpdater.onAttachSnackBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        snackbarUpdater.onDetachSnackBar();
    }

    /**
     * Looks for the text in the chosen field, within the date range when one is set, and keeps the
     * search as a recent one of the current account.
     */
    void search(String text, SearchType type) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        MailboxSearch search = new MailboxSearch();
        switch (type) {
            case FROM:
                search.setFrom(text);
                break;
            case TO:
                search.setTo(text);
                break;
            case SUBJECT:
                search.setSubject(text);
                break;
            default:
                search.setText(text);
                break;
        }
        search.setUnread(filters.getCurrentFilter() == Filter.UNREAD);
        search.setFlagged(filters.getCurrentFilter() == Filter.FLAGGED);
        search.setWithAttachments(filters.getCurrentFilter() == Filter.WITH_ATTACHMENTS);
        if (dateFrom != null && dateTo != null) {
            search.setDateRange(new MailboxSearch.SearchBeginDate(dateFrom), new MailboxSearch.SearchEndDate(dateTo));
        }
        currentSearch = search;
        CommonDataManager dataManager = CommonDataManager.from(getContext());
        MailboxProfile profile = dataManager.getMailboxContext().getProfile();
        if (profile != null) {
            dataManager.saveRecentSearch(new RecentMailboxSearch(profile.getLogin(), text, type));
        }
        runSearch();
    }

    /**
     * A picked suggestion is searched for: a recent search as it was made, a person by address.
     */
    private void onSuggestionPicked(Object item) {
        SearchType type = SearchType.TEXT;
        String text = String.valueOf(item);
        if (item instanceof RecentMailboxSearch) {
            type = ((RecentMailboxSearch) item).getSearchType();
            text = ((RecentMailboxSearch) item).getSearchText();
        } else if (item instanceof SearchSuggestion) {
            type = SearchType.FROM;
            text = ((SearchSuggestion) item).getEmail();
        }
        searchType.setSelection(type.ordinal());
        searchText.setText(text, false);
        search(text, type);
    }

    /**
     * The recent searches of the account and the people of its address book, loaded when the
     * screen opens: the recent ones are offered at once, the people as the user types.
     */
    void onSuggestionsLoaded(List<RecentMailboxSearch> recent, List<SearchSuggestion> people) {
        List<SuggestItem> items = new ArrayList<SuggestItem>();
        for (SearchSuggestion person : people) {
            items.add(new SuggestItem(person.getEmail()));
        }
        recentSearches.setItems(recent);
        suggestions.setSuggestions(items);
        suggestions.notifyDataSetChanged();
        if (searchText.length() == 0 && searchText.getWindowToken() != null && !recent.isEmpty()) {
            searchText.showDropDown();
        }
    }

    private void runSearch() {
        if (currentSearch != null) {
            executeAccessEvent(new SearchEvent(this, currentSearch));
        }
    }

    void onResultsLoaded(MailboxSearch search, List<MailMessage> messages) {
        // A result of a search that was replaced meanwhile is dropped.
        if (search != currentSearch || results == null) {
            return;
        }
        results.clear();
        for (MailMessage message : messages) {
            results.add(message.getFrom() + "\n" + message.getSubject());
        }
        results.notifyDataSetChanged();
    }

    /**
     * An undo (or a result of a screen opened from the list) may have changed the found mails: the
     * search runs again.
     */
    public void processIntent(Intent intent) {
        runSearch();
    }

    /**
     * Back first clears a typed search; only an empty search screen lets the activity go back.
     */
    public boolean onBackPressed() {
        if (searchText != null && searchText.length() > 0) {
            searchText.setText("");
            currentSearch = null;
            results.clear();
            results.notifyDataSetChanged();
            return true;
        }
        return false;
    }

    /**
     * Narrows the search to these days and runs it again.
     */
    public void onRangeSelected(Date dateFrom, Date dateTo) {
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        rerun();
    }

    private void rerun() {
        if (currentSearch != null) {
            search(searchText.getText().toString(), SearchType.values()[searchType.getSelectedItemPosition()]);
        }
    }

    @Override
    public boolean showSnackbar(SnackbarMessage message) {
        snackbarUpdater.show(message);
        return true;
    }

    /**
     * Loads the account's recent searches and the people of its address book.
     */
    private static class SuggestionsEvent extends FragmentAccessEvent<SearchMailsFragment> {

        private static final long serialVersionUID = 5170263412338190562L;

        SuggestionsEvent(SearchMailsFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            getDataManagerOrThrow().getSearchSuggestion(holder, this);
        }

        @Override
        public void onComplete(@NonNull SearchMailsFragment fragment, Command command) {
            SearchSuggestionCmd suggestions = (SearchSuggestionCmd) command;
            fragment.onSuggestionsLoaded(suggestions.getRecentSearches(), suggestions.getResults());
        }
    }

    /**
     * Asks the server (or the local base when offline) for the search, then reads what it found.
     */
    private static class SearchEvent extends FragmentAccessEvent<SearchMailsFragment> {

        private static final long serialVersionUID = -2279467342119530263L;

        private final MailboxSearch search;

        SearchEvent(SearchMailsFragment fragment, MailboxSearch search) {
            super(fragment);
            this.search = search;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            getDataManagerOrThrow().getSearchLoader()
                    .refresh(search)
                    .requestInitiator(RequestInitiator.MANUAL)
                    .withAccessCallBack(holder)
                    .withCompleteListener(this)
                    .load();
        }

        @Override
        public void onComplete(@NonNull SearchMailsFragment fragment, Command command) {
            fragment.executeAccessEvent(new ResultsEvent(fragment, search));
        }
    }

    /**
     * Reads the found mails from the local base (the first page, as the refresh loads) and hands
     * them to the list.
     */
    private static class ResultsEvent extends FragmentAccessEvent<SearchMailsFragment> {

        private static final long serialVersionUID = 4617302935418705342L;

        private final MailboxSearch search;

        ResultsEvent(SearchMailsFragment fragment, MailboxSearch search) {
            super(fragment);
            this.search = search;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            List<MailMessage> messages = getDataManagerOrThrow().getSearchLoader()
                    .getFromCache(search)
                    .limit(PAGE_SIZE)
                    .withAccessCallBack(holder)
                    .load();
            SearchMailsFragment fragment = getFragment();
            if (fragment != null) {
                fragment.onResultsLoaded(search, messages);
            }
            onEventComplete();
        }
    }
}
