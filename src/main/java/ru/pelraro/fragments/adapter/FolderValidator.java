/*
 * Backs a drop-down list of suggestion items, where each row is inflated from the
 * recent-suggestion layout on first use and reused afterwards, showing the item's text, an empty
 * type label and the search icon.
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

import ru.pelraro.fragments.mailbox.SuggestItem;

/**
 * The section of the search box with the local suggestions that match the typed text (the
 * search suggest adapter calls it by this name).
 */
public class FolderValidator extends BaseAdapter {

    private final Context context;
    /**
     * Starts empty, so the list shows no rows before setItems is called.
     */
    private List<SuggestItem> items = new ArrayList<SuggestItem>();

    public FolderValidator(Context context) {
        this.context = context;
    }

    public void setItems(List<SuggestItem> items) {
        // Stores the caller's list itself and sends no change notification, so the list redraws
        // only once the caller notifies the adapter.
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return items != null ? items.size() : 0;
    }

    @Override
    public SuggestItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids do not follow an item when setItems changes the
        // order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.search_suggest_recent, parent, false);
        }
        ((TextView) view.findViewById(R.id.text)).setText(getItem(position).getText());
        ((TextView) view.findViewById(R.id.type)).setText("");
        ((ImageView) view.findViewById(R.id.search_icon)).setImageResource(R.drawable.ic_suggest_search);
        return view;
    }
}
