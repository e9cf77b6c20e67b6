/*
 * Shows a checkable list of contacts, each row with a checkbox, display name and contact data.
 * Selection is stored on the Contact objects themselves, not in the adapter. Setting new contacts
 * selects all of them at once. selectAll, toggleSelectAll and getSelectedContacts all read or
 * change that per-contact flag.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.content.contact.Contact;

public class ContactChooserAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private List<Contact> contacts = Collections.emptyList();

    @Override
    public Object getItem(int position) {
        return getContact(position);
    }

    public ContactChooserAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    public Contact getContact(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the contact's own id, so they stay tied to the contact when the list
        // order changes.
        return getContact(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactItemHolder viewHolder;
        // Inflates and caches the child lookups only for a new row; recycled rows reuse the holder
        // stored in their tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.reg_share_chooser_item, parent, false);
            viewHolder = new ContactItemHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ContactItemHolder) convertView.getTag();
        }
        Contact contact = getContact(position);
        viewHolder.checkBox.setChecked(contact.isSelected());
        viewHolder.nameView.setText(contact.getDisplayName());
        viewHolder.dataView.setText(contact.getConnectData());
        return convertView;
    }

    /**
     * A null list becomes an empty one. The list is kept by reference, and selectAll marks every
     * contact in it selected, so the caller's Contact objects change too.
     */
    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts == null ? Collections.<Contact>emptyList() : contacts;
        selectAll(true);
        notifyDataSetChanged();
    }

    public void clear() {
        this.contacts = Collections.emptyList();
        // Invalidated rather than changed, telling the list view the old data is gone rather than
        // just updated.
        notifyDataSetInvalidated();
    }

    private static class ContactItemHolder {
        private CheckBox checkBox;
        private TextView nameView;
        private TextView dataView;

        private ContactItemHolder(View view) {
            checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            nameView = (TextView) view.findViewById(R.id.name);
            dataView = (TextView) view.findViewById(R.id.data);
        }
    }

    public void selectAll(boolean selected) {
        for (Contact contact : contacts) {
            contact.setSelected(selected);
        }
        notifyDataSetChanged();
    }

    public void toggleSelectAll() {
        // Clears every selection when all contacts are selected and otherwise selects them all; on
        // an empty list isAllSelected is false, so it selects, which changes nothing.
        selectAll(!isAllSelected());
    }

    public List<Contact> getSelectedContacts() {
        List<Contact> selected = new ArrayList<Contact>();
        for (Contact contact : contacts) {
            if (contact.isSelected()) {
                selected.add(contact);
            }
        }
        return selected;
    }

    private boolean isAllSelected() {
        // Compares the selected count with the total; the count > 0 check keeps an empty list from
        // counting as all selected.
        return getSelectedContacts().size() == getCount() && getCount() > 0;
    }
}
