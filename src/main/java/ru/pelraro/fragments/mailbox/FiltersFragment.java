/*
 * Shows the account's mail filters in a list, with toolbar and row actions to add, inspect, edit
 * and delete them. onCreate reads the account name from the arguments, builds the progress dialog
 * and requests a contacts sync. onCreateView fills the adapter from the data manager's cached
 * filters, or shows progress and starts a load event when the cache is empty. It also registers a
 * ResourceObserver that redraws the list on every change to the filters table. onResume starts a
 * refresh event, and a confirmed delete dialog reloads the filters and records an analytics event.
 */
package ru.pelraro.fragments.mailbox;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.my.mail.R;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.ctrl.dialogs.DeleteFiltersDialog;
import ru.pelraro.fragments.adapter.FiltersAdapter;
import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.GetFiltersEvent;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.ui.FilterActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.uikit.dialog.LoadingDialog;

public class FiltersFragment extends BaseMailboxFragment {

    private Toolbar toolbar;
    private ListView listView;
    private View emptyView;
    private LoadingDialog progressDialog;

    private FiltersAdapter adapter;
    private String accountName;
    private CommonDataManager dataManager;
    /**
     * Watches the filters table resource. It is registered in onCreateView and unregistered in
     * onDestroyView, so its callbacks only touch the adapter and list view while the view exists.
     */
    private ResourceObserver filtersObserver = new FiltersObserver("vnd.android.cursor.dir/vnd.com.my.mailbox.content.filters_table");

    /**
     * The account name travels in the arguments bundle under "account_name". onCreate and
     * RefreshFiltersEvent both read it back from that key, so a fragment built without this
     * factory has no arguments and fails in onCreate.
     */
    public static FiltersFragment newInstance(String accountName) {
        FiltersFragment fragment = new FiltersFragment();
        Bundle args = new Bundle();
        args.putString("account_name", accountName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountName = getArguments().getString("account_name");
        dataManager = CommonDataManager.from(getActivity());
        progressDialog = new LoadingDialog(getActivity());
        progressDialog.setProgressText(getActivity().getString(R.string.progress_load_filters));
        // The sync request is made once per fragment creation, not per view.
        syncContacts();
    }

    /**
     * Builds an Account from the current profile's login and asks the data manager for a manual,
     * expedited sync of the contacts authority. It does nothing when the mailbox context has no
     * profile.
     */
    private void syncContacts() {
        MailboxProfile profile = dataManager.getMailboxContext().getProfile();
        if (profile != null) {
            Account account = new Account(profile.getLogin(), "com.my.mail");
            Bundle extras = new Bundle();
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            dataManager.requestSync(account, "com.my.mailbox.contacts", extras);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This undoes the registration in onCreateView, so no callback reaches a list view that
        // has been destroyed.
        dataManager.unregisterObserver(filtersObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with a null parent, so the container's layout params are not
        // applied to the root.
        View view = inflater.inflate(R.layout.filters_settings, null);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        toolbar.setTitle(R.string.filters);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean handled = false;
                if (item.getItemId() == R.id.toolbar_action_new_filter) {
                    // The new-filter screen is opened through an implicit intent whose action
                    // string comes from resources, with the account name as the only extra.
                    Intent i = new Intent(getString(R.string.action_add_filter));
                    i.putExtra("account_name", accountName);
                    startActivity(i);
                    handled = true;
                }
                return handled;
            }
        });
        toolbar.inflateMenu(R.menu.filters);

        listView = (ListView) view.findViewById(R.id.listView);
        emptyView = view.findViewById(R.id.empty);
        adapter = new FiltersAdapter(getActivity());
        // The meta-threads flag is read once per view creation, for a profile built from the
        // account name alone.
        adapter.setMetaThreadsEnabled(ThreadPreferenceActivity.isMetaThreadsEnabledForProfile(getActivity(), new MailboxProfile(accountName)));
        adapter.setOnInfoClickListener(infoClickListener);
        adapter.setOnEditClickListener(editClickListener);
        adapter.setOnDeleteClickListener(deleteClickListener);
        listView.setAdapter(adapter);

        // An empty cached list is treated as not loaded yet, so it shows progress and starts a
        // LoadFiltersEvent, whose completion fills the list. An account that really has zero
        // filters takes this path on every view creation.
        List<Filter> filters = dataManager.getFilters(accountName);
        if (filters.size() == 0) {
            progressDialog.show();
            loadFilters(accountName);
        } else {
            adapter.setFilters(filters);
            updateEmptyView();
        }

        // Registering after the first fill means only later changes to the filters table arrive
        // through the observer.
        dataManager.registerObserver(filtersObserver);
        return view;
    }

    /**
     * The list view shows emptyView whenever the adapter has no items. It is called after every
     * adapter update, so the link is in place before the first empty result appears.
     */
    private void updateEmptyView() {
        listView.setEmptyView(emptyView);
    }

    private View.OnClickListener infoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The Filter is stored on the tag of the row's filter_info child, not on the clicked
            // view itself.
            View more = v.findViewById(R.id.filter_info);
            Filter f = (Filter) more.getTag();
            openFilterEditor(f);
        }
    };

    private View.OnClickListener editClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Here the Filter is read directly from the clicked view's tag and sent through an
            // implicit edit intent with the filter id and account name. The info path instead uses
            // an explicit intent to FilterActivity.
            Filter f = (Filter) v.getTag();
            Intent i = new Intent(getString(R.string.action_edit_filter));
            i.putExtra("filter_id", f.getId());
            i.putExtra("account_name", accountName);
            startActivity(i);
        }
    };

    private void openFilterEditor(Filter filter) {
        Intent i = new Intent(getActivity(), FilterActivity.class);
        i.putExtra("filter_id", filter.getId());
        i.putExtra("account_name", accountName);
        startActivity(i);
    }

    /**
     * Re-reads the filters from the data manager rather than taking them from the notification,
     * then updates the empty view and closes any progress dialog. Invalidation is handled the same
     * way as a change.
     */
    private class FiltersObserver extends ResourceObserver {

        public FiltersObserver(String... resources) {
            super(resources);
        }

        @Override
        public void onChanged() {
            adapter.setFilters(dataManager.getFilters(accountName));
            updateEmptyView();
            dismissProgress();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshFilters();
    }

    /**
     * Runs on every resume, so returning from the add or edit screens triggers a refresh through
     * the data manager.
     */
    private void refreshFilters() {
        executeAccessEvent(new RefreshFiltersEvent(this));
    }

    private void loadFilters(String accountName) {
        executeAccessEvent(new LoadFiltersEvent(this, accountName));
    }

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Filter f = (Filter) v.getTag();
            // The dialog receives a one-element array holding the filter id as a string. Its
            // result comes back to onRequestResult under DELETE_FILTER.
            DeleteFiltersDialog dialog = DeleteFiltersDialog.newInstance(accountName, new String[]{String.valueOf(f.getId())});
            dialog.setTarget(FiltersFragment.this, RequestCode.DELETE_FILTER);
            // commitAllowingStateLoss lets the dialog be added even after the activity has saved
            // its state, at the cost that the dialog may be absent after a restore.
            getFragmentManager().beginTransaction().add(dialog, "DeleteFilterDialog").commitAllowingStateLoss();
        }
    };

    /**
     * Both checks make repeated calls harmless, since the observer and the load event may each
     * call this for the same load.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Static so it holds no implicit reference to the fragment, which it reaches only through the
     * base event's accessors. access reads the account name from the fragment's arguments and
     * passes this event to the data manager as the callback holder.
     */
    private static class RefreshFiltersEvent extends FragmentAccessEvent<FiltersFragment> {
        private static final long serialVersionUID = 8972854634705380026L;

        protected RefreshFiltersEvent(FiltersFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            Bundle args = getFragmentOrThrow().getArguments();
            getDataManagerOrThrow().refreshFilters(accessCallBackHolder, args.getString("account_name"),
                    this);

        }

        @Override
        public boolean onCancelled() {
            return false;
        }

    }

    /**
     * On completion it repeats the observer's three steps on the fragment it is handed: set the
     * filters, attach the empty view and dismiss the progress dialog.
     */
    private static class LoadFiltersEvent extends GetFiltersEvent<FiltersFragment> {
        private static final long serialVersionUID = -546199459996981090L;

        protected LoadFiltersEvent(FiltersFragment fragment, String accountName) {
            super(fragment, accountName);
        }

        @Override
        protected void onFiltersLoadingCompleted(@NonNull FiltersFragment fragment, @NonNull List<Filter> filters) {
            fragment.adapter.setFilters(filters);
            fragment.updateEmptyView();
            fragment.dismissProgress();
        }
    }

    @Override
    public void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        // Only an OK result from the delete dialog is acted on; every other code or result is
        // ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCode.DELETE_FILTER) {
            trackDelete();
        }
    }

    /**
     * Starts a reload before anything else, whether or not the fragment is attached. When
     * detached, the AnalyticsExempt placeholder makes the instanceof check skip tracking. When
     * attached, one "Action"="Delete" parameter is sent under Settings_Filters_Action.
     */
    @Analytics
    private void trackDelete() {
        loadFilters(accountName);
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new AnalyticsExempt();
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("Action", String.valueOf("Delete"));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).trackEvent("Settings_Filters_Action", params);
        }
    }
}
