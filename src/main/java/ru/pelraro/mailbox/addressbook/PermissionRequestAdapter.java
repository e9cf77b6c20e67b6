package ru.pelraro.mailbox.addressbook;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.my.mail.R;

/**
 * The row on top of the recipient suggestions that asks for access to the phone's contacts. Its
 * item is the text typed so far, so picking the row leaves the field as it was.
 */
public class PermissionRequestAdapter extends BaseAdapter {

    private String mFilterText;

    public PermissionRequestAdapter(String filterText) {
        mFilterText = filterText == null ? "" : filterText;
    }

    public void setFilterText(String filterText) {
        mFilterText = filterText;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public String getItem(int position) {
        return mFilterText;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.addressbook_permission_item, parent, false);
    }
}
