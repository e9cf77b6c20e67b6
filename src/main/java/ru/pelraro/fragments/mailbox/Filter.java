package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * The filters of the mail list. Every filter but ALL shows one of the virtual folders, so the
 * filter names the folder id to load.
 */
public enum Filter {
    ALL(R.string.mail_list_filter_all, MailBoxFolder.FOLDER_ID_INBOX),
    UNREAD(R.string.mailbox_all_unread, MailBoxFolder.FOLDER_ID_VIRTUAL_UNREAD),
    FLAGGED(R.string.mailbox_all_flagged, MailBoxFolder.FOLDER_ID_VIRTUAL_FLAGGED),
    WITH_ATTACHMENTS(R.string.mailbox_all_with_attachments, MailBoxFolder.FOLDER_ID_VIRTUAL_WITH_ATTACHMENTS);

    @StringRes
    private final int titleResId;
    private final long virtualFolderId;

    Filter(@StringRes int titleResId, long virtualFolderId) {
        this.titleResId = titleResId;
        this.virtualFolderId = virtualFolderId;
    }

    @StringRes
    public int getTitleResId() {
        return titleResId;
    }

    /**
     * The folder to show: the given one for ALL, else the filter's virtual folder.
     */
    public long getFolderId(long currentFolderId) {
        return this == ALL ? currentFolderId : virtualFolderId;
    }

    /**
     * The closed spinner: the folder name, with the filter under it unless it is ALL.
     */
    public View getView(Context context, LayoutInflater inflater, ViewGroup parent, MailBoxFolder folder) {
        View view = inflater.inflate(R.layout.mail_list_filter_item, parent, false);
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
        title.setText(folder == null ? "" : folder.getName());
        if (this == ALL) {
            subtitle.setVisibility(View.GONE);
        } else {
            subtitle.setVisibility(View.VISIBLE);
            subtitle.setText(context.getString(titleResId));
        }
        return view;
    }

    /**
     * A row of the open spinner; the current filter is shown selected.
     */
    public View getDropDownView(LayoutInflater inflater, boolean selected, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : inflater.inflate(R.layout.mail_list_filter_dropdown_item, parent, false));
        view.setText(titleResId);
        view.setSelected(selected);
        return view;
    }
}
