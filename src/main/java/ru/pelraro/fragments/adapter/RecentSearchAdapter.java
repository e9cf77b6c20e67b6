/*
 * Lists recent mailbox searches as suggestion rows. Each row shows the search text, a label for
 * the search type and an icon. Rows are built with a cached view holder. The icon is picked by a
 * flag that setItems sets from whether the new list is empty.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.mailbox.SearchMailsFragment;
import ru.pelraro.mailbox.content.RecentMailboxSearch;

public class RecentSearchAdapter extends BaseAdapter {

    private final Context context;
    /**
     * The constructor copies the given list, but setItems keeps the caller's list by reference.
     */
    private List<RecentMailboxSearch> items = new ArrayList<RecentMailboxSearch>();
    /**
     * True from construction, so the recent icon is used until setItems is called with a non-empty
     * list.
     */
    private boolean showRecentIcon = true;

    @Override
    public Object getItem(int position) {
        return getSearch(position);
    }

    public RecentSearchAdapter(Context context, List<RecentMailboxSearch> items) {
        this.context = context;
        this.items = new ArrayList<RecentMailboxSearch>(items);
    }

    @Override
    public int getCount() {
        // Guards against a null list, which only setItems could store.
        return items != null ? items.size() : 0;
    }

    public RecentMailboxSearch getSearch(int index) {
        return items != null ? items.get(index) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids come from RecentMailboxSearch.hashCode, so two equal searches get the same id.
        return items.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View resultView = convertView;
        // Only a new row is inflated and has its views looked up; recycled rows reuse the holder
        // in their tag.
        if (resultView == null) {
            resultView = LayoutInflater.from(context).inflate(R.layout.search_suggest_recent, parent, false);
            TextView textView = (TextView) resultView.findViewById(R.id.text);
            TextView typeView = (TextView) resultView.findViewById(R.id.type);
            ImageView iconView = (ImageView) resultView.findViewById(R.id.search_icon);
            resultView.setTag(new SuggestViewHolder(textView, typeView, iconView));
        }
        SuggestViewHolder holder = (SuggestViewHolder) resultView.getTag();
        RecentMailboxSearch mailboxSearch = getSearch(position);
        holder.textView.setText(mailboxSearch.getSearchText());
        holder.typeView.setText(getSearchTypeLabel(mailboxSearch.getSearchType()));
        // The icon depends on the whole list, not the single item: every row uses the search icon
        // after a non-empty setItems.
        holder.iconView.setImageResource(showRecentIcon ? R.drawable.ic_suggest_recent : R.drawable.ic_suggest_search);
        return resultView;
    }

    /**
     * TEXT and any type not listed below both get the general tab label.
     */
    private String getSearchTypeLabel(SearchMailsFragment.SearchType searchType) {
        String typeLabel;
        switch (searchType) {
            case TEXT:
                typeLabel = context.getString(R.string.tab_all);
                break;
            case FROM:
                typeLabel = context.getString(R.string.tab_from);
                break;
            case TO:
                typeLabel = context.getString(R.string.tab_to);
                break;
            case SUBJECT:
                typeLabel = context.getString(R.string.tab_subject);
                break;
            default:
                typeLabel = context.getString(R.string.tab_all);
                break;
        }
        return typeLabel;
    }

    public void setItems(List<RecentMailboxSearch> items) {
        // Sets the icon flag and list without notifying observers, so the caller must call
        // notifyDataSetChanged for the list view to redraw.
        showRecentIcon = items.size() == 0;
        this.items = items;
    }

    private static final class SuggestViewHolder {
        final TextView textView;
        final TextView typeView;
        final ImageView iconView;

        private SuggestViewHolder(TextView textView, TextView typeView, ImageView iconView) {
            this.textView = textView;
            this.typeView = typeView;
            this.iconView = iconView;
        }
    }

}
