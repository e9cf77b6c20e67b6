/*
 * Reads the Email data rows of ContactsContract and turns each row with a non-empty address into a
 * Contact. The Contact's name and display name are the person's display name, and its priority is
 * their times-contacted count. Every public method queries through queryEmails, which also groups
 * the contacts it builds by contact id. getSystemContacts uses that grouping to give every address
 * of one person the same phone numbers, read in a single pass over the Phone data rows. The
 * suggestion queries sort by times contacted, most first.
 */
package ru.pelraro.mailbox.content.contact;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.addressbook.AddressBookContact;
import ru.pelraro.mailbox.addressbook.AddressbookAutoCompleteAdapter.SudggestionType;

/**
 * Reads the people of the phone's own address book (ContactsContract): one contact for each
 * email address, named by the contact's display name, ranked by how often the user contacts them.
 * Needs the READ_CONTACTS permission.
 */
public final class SystemContactsProviderHelper {

    /**
     * Column order matters, because queryEmails reads by index: 0 is the contact id, 1 the
     * address, 2 the display name and 3 times contacted.
     */
    private static final String[] EMAIL_PROJECTION = {
            ContactsContract.CommonDataKinds.Email.CONTACT_ID,
            ContactsContract.CommonDataKinds.Email.ADDRESS,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.TIMES_CONTACTED,
    };

    private SystemContactsProviderHelper() {
    }

    /**
     * Every email of the address book.
     *
     * @param emailsOnly whether to leave out the phone numbers of the contacts
     * @param skipEmpty  whether to leave out the contacts that have no name
     */
    public static List<Contact> getSystemContacts(Context context, boolean emailsOnly, boolean skipEmpty) {
        // A LinkedHashMap keeps the persons in query order. queryEmails fills it so that addPhones
        // can find each person's contacts.
        Map<Long, List<Contact>> byContactId = new LinkedHashMap<>();
        List<Contact> contacts = queryEmails(context, null, null, null, byContactId);
        // Filtering keeps the same Contact objects, so addPhones, which walks byContactId, still
        // sets phones on the ones returned.
        if (skipEmpty) {
            List<Contact> named = new ArrayList<>();
            for (Contact contact : contacts) {
                // getName holds the display name from queryEmails, so this drops persons stored
                // without a display name.
                if (!TextUtils.isEmpty(contact.getName())) {
                    named.add(contact);
                }
            }
            contacts = named;
        }
        if (!emailsOnly) {
            addPhones(context, byContactId);
        }
        return contacts;
    }

    /**
     * The emails whose address or name starts with the prefix, or has a word starting with it;
     * the most contacted first.
     */
    public static List<Contact> getSudggestions(Context context, String prefix, int limit) {
        String selection = ContactsContract.CommonDataKinds.Email.ADDRESS + " LIKE ? OR "
                + ContactsContract.Contacts.DISPLAY_NAME + " LIKE ? OR "
                + ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?";
        // Three patterns for one prefix. With "ann" they match the address "anna@…", the display
        // name "Anna Lee", and "Joe Annis" through "% ann%", which finds a later word after a
        // space.
        String[] args = {prefix + "%", prefix + "%", "% " + prefix + "%"};
        // The limit rides in the sort order string because this query call has no limit parameter.
        // For example, a limit of 5 gives "TIMES_CONTACTED DESC LIMIT 5".
        String order = ContactsContract.Contacts.TIMES_CONTACTED + " DESC LIMIT " + limit;
        // A throwaway map, since suggestions never get phones.
        return queryEmails(context, selection, args, order, new HashMap<Long, List<Contact>>());
    }

    /**
     * The emails whose address is like one of the patterns, as suggestions of the given type; the
     * most contacted first.
     */
    public static List<AddressBookContact> getEmailStartWithSudggestions(Context context, String[] likeArgs, int limit,
                                                                         SudggestionType type) {
        StringBuilder selection = new StringBuilder();
        // One LIKE per pattern, joined by OR, so two patterns give "ADDRESS LIKE ? OR ADDRESS LIKE
        // ?". The patterns are bound as given, so the caller supplies the wildcards.
        for (int i = 0; i < likeArgs.length; i++) {
            selection.append(i == 0 ? "" : " OR ").append(ContactsContract.CommonDataKinds.Email.ADDRESS).append(" LIKE ?");
        }
        String order = ContactsContract.Contacts.TIMES_CONTACTED + " DESC LIMIT " + limit;
        List<AddressBookContact> suggestions = new ArrayList<>();
        for (Contact contact : queryEmails(context, selection.toString(), likeArgs, order, new HashMap<Long, List<Contact>>())) {
            suggestions.add(new AddressBookContact(contact, type));
        }
        return suggestions;
    }

    /**
     * The contacts of the address book that have one of the given addresses.
     */
    public static List<Contact> matchEmails(Context context, String[] emails) {
        // An empty array returns before any query, rather than building an IN list with no
        // placeholders.
        if (emails.length == 0) {
            return new ArrayList<>();
        }
        // One placeholder per address, so three addresses give "ADDRESS IN (?, ?, ?)" and each
        // address is matched exactly as written.
        StringBuilder selection = new StringBuilder(ContactsContract.CommonDataKinds.Email.ADDRESS).append(" IN (");
        for (int i = 0; i < emails.length; i++) {
            selection.append(i == 0 ? "?" : ", ?");
        }
        selection.append(')');
        return queryEmails(context, selection.toString(), emails, null, new HashMap<Long, List<Contact>>());
    }

    private static List<Contact> queryEmails(Context context, String selection, String[] args, String order,
                                             Map<Long, List<Contact>> byContactId) {
        List<Contact> contacts = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                EMAIL_PROJECTION, selection, args, order);
        // ContentResolver.query may return null. The result is then empty and byContactId stays
        // unfilled.
        if (cursor == null) {
            return contacts;
        }
        try {
            while (cursor.moveToNext()) {
                String email = cursor.getString(1);
                // Rows without an address become no Contact and are not grouped.
                if (TextUtils.isEmpty(email)) {
                    continue;
                }
                String name = cursor.getString(2);
                // The display name is passed both as the first name and as the display name, with
                // no last name and no account. The Contact constructor builds its search words
                // from these.
                Contact contact = new Contact(email, name, null, name, cursor.getInt(3), null);
                contacts.add(contact);
                long contactId = cursor.getLong(0);
                List<Contact> ofContact = byContactId.get(contactId);
                if (ofContact == null) {
                    ofContact = new ArrayList<>();
                    byContactId.put(contactId, ofContact);
                }
                ofContact.add(contact);
            }
        } finally {
            // Closed in finally, so the cursor is released even if reading a row throws.
            cursor.close();
        }
        return contacts;
    }

    private static void addPhones(Context context, Map<Long, List<Contact>> byContactId) {
        Map<Long, List<Phone>> phones = new HashMap<>();
        // Every phone row of the address book is read, not only the rows of the persons in
        // byContactId, and they are matched by contact id afterwards.
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.TYPE},
                null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                long contactId = cursor.getLong(0);
                List<Phone> ofContact = phones.get(contactId);
                if (ofContact == null) {
                    ofContact = new ArrayList<>();
                    phones.put(contactId, ofContact);
                }
                ofContact.add(new Phone(cursor.getString(1), cursor.getInt(2)));
            }
        } finally {
            cursor.close();
        }
        // setPhones copies the list, so the addresses of one person hold equal but separate lists.
        // Persons without a phone keep their empty list.
        for (Map.Entry<Long, List<Contact>> entry : byContactId.entrySet()) {
            List<Phone> ofContact = phones.get(entry.getKey());
            if (ofContact != null) {
                for (Contact contact : entry.getValue()) {
                    contact.setPhones(ofContact);
                }
            }
        }
    }
}
