/*
 * Feeds a list or dropdown from the suggestions that setItems swaps in; each row is inflated only
 * when no recycled view is given, then filled with the suggestion's name, its email below and a
 * fixed search icon.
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

import ru.pelraro.fragments.mailbox.SearchSuggestion;

/**
 * The server's people suggestions of the search box: name with the email under it.
 */
public class SearchSuggestionAdapter extends BaseAdapter {

    private final Context context;
    private List<SearchSuggestion> items = new ArrayList<SearchSuggestion>();

    public SearchSuggestionAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the caller's list as it is and does not notify the adapter, so callers must call
     * notifyDataSetChanged for the change to show; a null list makes getCount report zero.
     */
    public void setItems(List<SearchSuggestion> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public SearchSuggestion getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable across setItems.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Only a fresh row is inflated; a recycled one keeps its layout and just gets new texts
        // and the icon.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.search_suggest_recent, parent, false);
        }
        SearchSuggestion suggestion = getItem(position);
        ((TextView) view.findViewById(R.id.text)).setText(suggestion.getName());
        ((TextView) view.findViewById(R.id.type)).setText(suggestion.getEmail());
        ((ImageView) view.findViewById(R.id.search_icon)).setImageResource(R.drawable.ic_suggest_search);
        return view;
    }
}
