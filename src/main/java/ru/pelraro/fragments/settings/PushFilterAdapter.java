/*
 * Adapts a list of push filters to rows, each with a name and a check box that mirrors the
 * filter's state. Toggling a box passes the filter and its new state to PushFilterEditor, which
 * does the saving. setFilters swaps the list and redraws the rows.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.pushfilters.PushFilter;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEditor;

/**
 * The senders of a push filter group, each with a check box: unchecking one stops its
 * notifications (the change is saved and sent to the server).
 */
public class PushFilterAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final PushFilterEditor editor;
    /**
     * Not copied: getCount and getItem read the caller's list directly, so it must not be null.
     */
    private List<PushFilter> filters;

    public PushFilterAdapter(Context context, List<PushFilter> filters) {
        this.inflater = LayoutInflater.from(context);
        this.editor = new PushFilterEditor(context, CommonDataManager.from(context));
        this.filters = filters;
    }

    public void setFilters(List<PushFilter> filters) {
        this.filters = filters;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return filters.size();
    }

    @Override
    public PushFilter getItem(int position) {
        return filters.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the filter ids, not from positions.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.push_filter_item, parent, false);
        }
        final PushFilter filter = getItem(position);
        ((TextView) convertView.findViewById(R.id.push_filter_name)).setText(filter.getName());
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.push_filter_state);
        // The old listener is removed before setChecked, so reusing a row for another filter does
        // not report a change for that filter to the editor.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(filter.getState());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // filter is captured at each bind, so each box edits the filter its row shows now.
                editor.mark(filter, isChecked);
            }
        });
        return convertView;
    }
}
