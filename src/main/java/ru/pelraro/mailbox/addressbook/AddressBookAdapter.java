package ru.pelraro.mailbox.addressbook;

import android.widget.Filterable;
import android.widget.ListAdapter;

/**
 * The suggestions adapter of a recipient field. Addresses already added to the message are
 * reported to it so that it stops suggesting them.
 */
public interface AddressBookAdapter extends ListAdapter, Filterable {

    void addAddress(String address);

    void removeAddress(String address);

    void notifyDataSetChanged();
}
