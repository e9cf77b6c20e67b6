package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.FilterCondition;
import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * The mail filters of an account: what each one matches and the folder it moves the mail to,
 * with an edit and a delete button. The row, its info view and both buttons carry the filter as
 * their tag. While meta threads are off for the account, a destination among the meta thread
 * folders is not shown, since those folders are not listed then.
 */
public class FiltersAdapter extends BaseAdapter {

    private final Context context;
    private List<Filter> filters = new ArrayList<>();
    private boolean metaThreadsEnabled;
    private View.OnClickListener onInfoClickListener;
    private View.OnClickListener onEditClickListener;
    private View.OnClickListener onDeleteClickListener;

    public FiltersAdapter(Context context) {
        this.context = context;
    }

    public void setFilters(List<Filter> filters) {
        this.filters = new ArrayList<>(filters);
        notifyDataSetChanged();
    }

    public void setMetaThreadsEnabled(boolean metaThreadsEnabled) {
        this.metaThreadsEnabled = metaThreadsEnabled;
        notifyDataSetChanged();
    }

    public void setOnInfoClickListener(View.OnClickListener listener) {
        onInfoClickListener = listener;
    }

    public void setOnEditClickListener(View.OnClickListener listener) {
        onEditClickListener = listener;
    }

    public void setOnDeleteClickListener(View.OnClickListener listener) {
        onDeleteClickListener = listener;
    }

    @Override
    public int getCount() {
        return filters.size();
    }

    @Override
    public Filter getItem(int position) {
        return filters.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.filters_list_item, parent, false);
        Filter filter = getItem(position);
        row.setTag(filter);
        row.setOnClickListener(onInfoClickListener);
        row.findViewById(R.id.filter_info).setTag(filter);

        List<String> values = new ArrayList<>();
        for (FilterCondition condition : filter.getFrom()) {
            values.add(condition.getValue());
        }
        ((TextView) row.findViewById(R.id.filter_conditions)).setText(TextUtils.join(", ", values));

        TextView folder = (TextView) row.findViewById(R.id.filter_folder);
        boolean hidden = !metaThreadsEnabled && MailBoxFolder.isMetaFolder(filter.getDestFolder());
        folder.setVisibility(hidden ? View.GONE : View.VISIBLE);
        folder.setText(filter.getDestFolderName(context));

        View edit = row.findViewById(R.id.filter_edit);
        edit.setTag(filter);
        edit.setOnClickListener(onEditClickListener);
        View delete = row.findViewById(R.id.filter_delete);
        delete.setTag(filter);
        delete.setOnClickListener(onDeleteClickListener);
        return row;
    }
}
