/*
 * Spinner adapter that lists mailbox filters for a folder. The list is built once, at
 * construction, from the Filter enum, and the attachments filter is dropped unless the mailbox
 * supports attachment search. Each filter inflates its own row and drop-down view, and the
 * drop-down marks the selected one. Changing the selected index refreshes the views and tracks a
 * SelectFilter event. measureMaxWidth sizes the drop-down from the widest filter in either state.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.annotation.Keep;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.mailbox.Filter;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.utils.Locator;

public class MailListFiltersAdapter extends BaseAdapter implements SpinnerAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private final ArrayList<Filter> filters;
    /**
     * Indexes into filters, not into Filter.values(); the two differ when the attachments filter
     * is dropped. It starts at the first kept filter.
     */
    private int selectedIndex = 0;
    private MailBoxFolder folder;

    @Override
    public Object getItem(int position) {
        return getFilter(position);
    }

    public MailListFiltersAdapter(Context context, MailBoxFolder folder) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.folder = folder;
        filters = loadFilters(context);
    }

    private ArrayList<Filter> loadFilters(Context context) {
        // Keeps the enum order. Only WITH_ATTACHMENTS can be left out, and only when the mailbox
        // context lacks ATTACHMENTS_SEARCH.
        final boolean attachmentSearchSupported = Locator.from(context).locate(CommonDataManager.class)
                .getMailboxContext()
                .isFeatureSupported(MailFeature.ATTACHMENTS_SEARCH);
        final ArrayList<Filter> result = new ArrayList<Filter>();
        for (Filter filter : Filter.values()) {
            if (filter != Filter.WITH_ATTACHMENTS || attachmentSearchSupported) {
                result.add(filter);
            }
        }
        return result;
    }

    @Override
    public int getCount() {
        return filters.size();
    }

    public Filter getFilter(int position) {
        return filters.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, which stay stable because the list is fixed after construction.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored; each call asks the filter for a new view using the current
        // folder.
        return filters.get(position).getView(context, inflater, parent, folder);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        Filter filter = getFilter(position);
        // Selection is decided by equality with the current filter, so only the item at
        // selectedIndex is marked.
        boolean selected = filter.equals(getCurrentFilter());
        return filter.getDropDownView(inflater, selected, convertView, parent);
    }

    public void setSelectedIndex(int selectedIndex) {
        // Setting the same index does nothing, so there is no redraw and no event. The index is
        // not range-checked here; getCurrentFilter reads filters at it later.
        if (this.selectedIndex != selectedIndex) {
            this.selectedIndex = selectedIndex;
            notifyFilterChanged();
        }
    }

    @Analytics
    private void notifyFilterChanged() {
        // Views are refreshed first. The event then carries the string form of the newly current
        // filter, unless the context is AnalyticsExempt.
        notifyDataSetChanged();
        final Context context = getContext();
        final Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("Action", String.valueOf("SelectFilter"));
        parameters.put("Filter", String.valueOf(getCurrentFilter()));
        if (!(context instanceof AnalyticsExempt)) {
            AnalyticsTracker.from(context).trackEvent("MessageList_Action", parameters);
        }
    }

    public Context getContext() {
        return context;
    }

    @Keep
    public Filter getCurrentFilter() {
        return filters.get(selectedIndex);
    }

    public MailBoxFolder getFolder() {
        return folder;
    }

    public void setFolder(MailBoxFolder folder) {
        // Redraws because rows depend on the folder; the filter list itself is not rebuilt.
        this.folder = folder;
        notifyDataSetChanged();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public int measureMaxWidth() {
        // Measures every filter both unselected and selected and keeps the widest, so the
        // drop-down fits either state. An empty list gives 0.
        int width = 0;

        for (Filter filter : filters) {
            width = Math.max(width, measureItemWidth(filter, false));
            width = Math.max(width, measureItemWidth(filter, true));
        }

        return width;
    }

    public int measureItemWidth(Filter filter, boolean selected) {
        // Inflates a drop-down view with no parent, gives it list-style params and measures it
        // UNSPECIFIED on both axes, so the result is the content's natural width.
        View view = filter.getDropDownView(inflater, selected, null, null);

        final int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.measure(widthSpec, widthSpec);

        return view.getMeasuredWidth();
    }
}
