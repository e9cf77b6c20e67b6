/*
 * Picks and builds the address-book suggestion adapter. When the show counter allows it and the
 * contacts permission still has to be requested, a sectioned adapter places a permission-request
 * section above the autocomplete suggestions; otherwise the plain autocomplete adapter is
 * returned. Address additions and removals go only to the suggestion part. The filter wraps the
 * suggestion filter so that its count also includes the permission section's rows and the typed
 * text is passed on to that section.
 */
package ru.pelraro.fragments.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;

import ru.pelraro.fragments.ShowCounter;
import ru.pelraro.mailbox.addressbook.AddressBookAdapter;
import ru.pelraro.mailbox.addressbook.AddressbookAutoCompleteAdapter;
import ru.pelraro.mailbox.addressbook.PermissionRequestAdapter;
import ru.pelraro.mailbox.content.Permission;

public class AddressbookPermissionAdapter extends CompositeAdapter implements AddressBookAdapter {

    private final AddressbookAutoCompleteAdapter autoCompleteAdapter;
    private final PermissionRequestAdapter contactsSource;
    private final ShowCounter fragment;

    /**
     * Instances come only from create, after both checks pass. The permission section is added
     * first, so it appears above the suggestions.
     */
    private AddressbookPermissionAdapter(Activity activity, ShowCounter showCounter, String filter) {
        super(activity);
        autoCompleteAdapter = new AddressbookAutoCompleteAdapter(activity);
        contactsSource = new PermissionRequestAdapter(filter);
        fragment = showCounter;
        addSection(new AdapterSection(contactsSource));
        addSection(new AdapterSection(autoCompleteAdapter));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rendering row 0 records the permission prompt as shown; this happens only while isShown
        // still reports false.
        if (position == 0 && !fragment.isShown()) {
            fragment.markShown();
        }
        return super.getView(position, convertView, parent);
    }

    @Override
    protected View createHeaderView(String key, int position, View convertView, ViewGroup parent) {
        // Returns null for every section header key.
        return null;
    }

    @Override
    public void addAddress(String suggest) {
        autoCompleteAdapter.addAddress(suggest);
    }

    @Override
    public void removeAddress(String suggest) {
        autoCompleteAdapter.removeAddress(suggest);
    }

    @Override
    public Filter getFilter() {
        return new AddressbookFilter(autoCompleteAdapter.getSuggestionFilter());
    }

    /**
     * Both conditions must hold, and canShow is checked first, so shouldRequest is not called when
     * the counter refuses.
     */
    static AddressBookAdapter create(Activity activity, ShowCounter showCounter, String filter, PermissionChecker permissionCheck) {
        return showCounter.canShow() && permissionCheck.shouldRequest(activity) ? new AddressbookPermissionAdapter(activity, showCounter, filter) : new AddressbookAutoCompleteAdapter(activity);
    }

    public static AddressBookAdapter create(Activity activity, ShowCounter showCounter, String filter) {
        // The checker is built with the application context rather than the activity.
        return create(activity, showCounter, filter, new PermissionChecker(activity.getApplicationContext(), Permission.READ_CONTACTS));
    }

    private class AddressbookFilter extends Filter {

        private final AddressbookAutoCompleteAdapter.SuggestionFilter delegate;

        private AddressbookFilter(AddressbookAutoCompleteAdapter.SuggestionFilter delegate) {
            this.delegate = delegate;
        }

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // Example: 4 suggestions plus 1 permission row give a count of 5, with the suggestion
            // results carried inside as values.
            return new AddressbookFilterResults(delegate.performFiltering(charSequence), contactsSource.getCount());
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Runs before the suggestions are published; a null query becomes an empty filter
            // text.
            contactsSource.setFilterText(charSequence == null ? "" : charSequence.toString());
            final AddressbookFilterResults results = ((AddressbookFilterResults) filterResults);
            delegate.publishResults(charSequence, results.getDelegateResults());
        }

        private class AddressbookFilterResults extends FilterResults {

            private AddressbookFilterResults(FilterResults results, int contactsCount) {
                this.count = results.count + contactsCount;
                this.values = results;
            }

            public FilterResults getDelegateResults() {
                return ((FilterResults) values);
            }
        }
    }
}
