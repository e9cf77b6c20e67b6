package ru.pelraro.sync;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.contact.Phone;

/**
 * Writes the account's address book, as loaded from the mail server, into the phone's contacts.
 */
public class MergeContacsLocal {

    private final Context context;
    private final String accountName;
    private final List<Contact> contacts;

    public MergeContacsLocal(Context context, String accountName, List<Contact> contacts) {
        this.context = context.getApplicationContext();
        this.accountName = accountName;
        this.contacts = contacts;
    }

    /**
     * Runs on the caller's thread (the sync adapter's).
     */
    public void execute() {
        List<ContactRecord> records = new ArrayList<>();
        for (Contact contact : contacts) {
            List<ContactRecord.PhoneRecord> phones = new ArrayList<>();
            for (Phone phone : contact.getPhones()) {
                phones.add(new ContactRecord.PhoneRecord(phone.getPhoneNumber(), phone.getType()));
            }
            // the same source id the server contacts sync gives the contact
            long sourceId = (accountName + contact.getEmail()).hashCode();
            records.add(ContactRecord.create(null, contact.getName(), contact.getLastName(), contact.getNick(), contact.getEmail(),
                    null, sourceId, phones));
        }
        ContactManager.syncContacts(context, accountName, records, 0);
    }
}
