/*
 * Writes a list of ContactRecord objects into the Android contacts provider under one account of a
 * fixed account type. It also has helpers that toggle ungrouped visibility, check whether the
 * contacts provider is available and delete an account's raw contacts and settings. syncContacts
 * first queues an update for each stored raw contact whose source id is missing from the incoming
 * list. Only if that pass does not end with a full batch does it write every record: raw contacts
 * found by source id have their data rows reconciled, and the rest are created. Each pass uses its
 * own ContactBatch, and a raw contact lookup returns 0 for not found.
 */
package ru.pelraro.sync;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.Settings;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "ContactManager", logLevel = Level.D)
public class ContactManager {

    private static final Log log = Log.getLog(ContactManager.class);

    /**
     * Returns the SOURCE_ID values, read as long, of every raw contact whose account name and type
     * match. The filter is passed as URI query parameters, not as a selection. A null cursor
     * yields an empty list.
     */
    private static List<Long> getRawContactIds(ContentResolver contentResolver, String accountType, String accountName) {

        List<Long> ids = new ArrayList<Long>();
        Cursor cursor = contentResolver.query(
                RawContacts.CONTENT_URI.buildUpon()
                        .appendQueryParameter(RawContacts.ACCOUNT_NAME, accountName)
                        .appendQueryParameter(RawContacts.ACCOUNT_TYPE, accountType)
                        .build(),
                                new String[]{RawContacts.SOURCE_ID}, null, null, null
                );
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ids.add(cursor.getLong(0));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ids;
    }

    /**
     * Static and synchronized, so all callers share one class-wide lock and two syncs never
     * interleave. The push runs only when the merge pass returns true.
     */
    public synchronized static void syncContacts(Context context, String account, List<ContactRecord> contacts, long syncId) {

        log.v("SyncContacts");
        if (mergeLocalContacts(context, account, contacts)) {
            pushContacts(context, account, contacts, syncId);
        }
    }

    /**
     * Returns false as soon as the batch holds more than 100 operations and its status reports
     * full, and the remaining local contacts are left unvisited. Otherwise it returns whether the
     * batch is not full after the last contact.
     */
    private static boolean mergeLocalContacts(Context context, String account, List<ContactRecord> contacts) {

        ContentResolver resolver = context.getContentResolver();

        ContactBatch contactBatch = new ContactBatch(resolver);
        for (Long contactId : getRawContactIds(resolver, "com.my.mail", account)) {
            if (isNotInList(contacts, contactId)) {

                long rawContactId = getRawContactId(resolver, account, contactId);
                // 0 is the not-found value from getRawContactId, so there is no raw contact to
                // update.
                if (rawContactId == 0) {
                    continue;
                }

                queueRawContactUpdate(context, rawContactId, contactBatch);
                // Both conditions must hold. Below 101 operations a full status does not stop the
                // loop and is only seen by the final return.
                if ((contactBatch.getCount() > 100)
                        && contactBatch.getStatus().isFull()) {
                    return false;
                }
            }
        }

        return !contactBatch.getStatus().isFull();
    }

    private static boolean pushContacts(Context context, String accountName, List<ContactRecord> contacts, long syncId) {

        ContentResolver resolver = context.getContentResolver();
        ContactBatch contactBatch = new ContactBatch(resolver);
        for (ContactRecord contact : contacts) {

            long id = getRawContactId(resolver, accountName, contact.getSourceId());
            // An existing raw contact is reconciled in place without re-linking. A missing one is
            // created and tagged with the caller's sync id.
            if (id != 0) {
                writeContactData(context, resolver, contact, false, true, true, true, id, contactBatch);
            } else {
                writeContact(context, accountName, contact, syncId, true, contactBatch);
            }

            if ((contactBatch.getCount() > 100)
                && contactBatch.getStatus().isFull()) {
                return false;
            }
        }

        return !contactBatch.getStatus().isFull();
    }


    /**
     * Scans the records in order and returns false at the first matching source id. An empty list
     * returns true, so every local contact then counts as absent.
     */
    private static boolean isNotInList(List<ContactRecord> list, Long value) {
        for (ContactRecord contact : list) {
            if (contact.getSourceId() == value) {
                return false;
            }
        }

        return true;
    }

    /**
     * Queues creation of one raw contact keyed by the record's source id. Name, email, sync id and
     * nickname are set in one chain, then one phone entry is added per PhoneRecord.
     */
    public static void writeContact(Context context, String accountName, ContactRecord contact, long syncId, boolean isSyncOperation, ContactBatch contactBatch) {
        RawContactWriter contactWriter = RawContactWriter.create(context, contact.getSourceId(), accountName, isSyncOperation, contactBatch);
        contactWriter
                .setName(contact.getDisplayName(), contact.getFirstName(), contact.getLastName())
                .setEmail(contact.getEmail())
                .setSyncId(syncId)
                .setNickname(contact.getNickname());

        for (ContactRecord.PhoneRecord phone : contact.getPhones()) {
            contactWriter.addPhone(phone.getNumber(), phone.getType());
        }
    }

    /**
     * Reconciles the Data rows of an existing raw contact with the record. Column indexes follow
     * DATA_PROJECTION: 0 is _ID, 2 MIMETYPE, 3 DATA1, 4 DATA2, 5 DATA3. Every existing phone row
     * is queued for deletion and the record's phones are added afterwards, so phones are replaced
     * rather than matched. Email and nickname are added only when no row of that kind exists.
     */
    public static void writeContactData(Context context, ContentResolver resolver, ContactRecord contact, boolean linkRawContact, boolean updatePhones, boolean updateName, boolean isSyncOperation, long rawContactId, ContactBatch batch) {
        boolean hasEmail = false;
        boolean hasNickname = false;
        Cursor cursor = resolver.query(ContactDataQuery.DATA_URI, ContactDataQuery.DATA_PROJECTION, Data.RAW_CONTACT_ID + "=?",
                new String[]{String.valueOf(rawContactId)}, null);
        RawContactWriter contactWriter = RawContactWriter.createForRawContact(context, rawContactId, isSyncOperation, batch);

        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String type = cursor.getString(2);
                Uri updateUri = ContentUris.withAppendedId(Data.CONTENT_URI, id);

                if (type.equals(StructuredName.CONTENT_ITEM_TYPE)) {
                    // For a structured name, DATA2, DATA3 and DATA1 hold the stored given, family
                    // and display names. They are passed next to the record's first, last and
                    // display names.
                    contactWriter.updateName(updateUri, cursor.getString(4), cursor.getString(5), cursor.getString(3), contact.getFirstName(), contact.getLastName(), contact.getDisplayName());
                } else if (type.equals(Phone.CONTENT_ITEM_TYPE)) {
                    // DATA2 is the phone type here. It is only logged, because the row is deleted
                    // whatever its type.
                    int numType = cursor.getInt(4);
                    log.d("phone type = " + numType);
                    contactWriter.deletePhone(updateUri);
                } else if (type.equals(Email.CONTENT_ITEM_TYPE)) {
                    hasEmail = true;
                    contactWriter.updateEmail(contact.getEmail(), cursor.getString(3), updateUri);
                } else if (type.equals(Photo.CONTENT_ITEM_TYPE)) {
                    // photo rows are left as they are
                } else if (type.equals(Nickname.CONTENT_ITEM_TYPE)) {
                    // An existing nickname row is kept unchanged. The flag only stops a second one
                    // from being added below.
                    hasNickname = true;
                }
            }

        } finally {
            cursor.close();
        }

        // Runs after the cursor loop, so the writer receives these additions after all the phone
        // deletions queued above.
        for (ContactRecord.PhoneRecord phone : contact.getPhones()) {
            contactWriter.addPhone(phone.getNumber(), phone.getType());
        }
        if (!hasEmail) {
            contactWriter.setEmail(contact.getEmail());
        }

        if (!hasNickname) {
            contactWriter.setNickname(contact.getNickname());
        }

        if (linkRawContact) {
            Uri sampleSyncUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId);
            contactWriter.linkRawContact(contact.getSourceId(), sampleSyncUri);
        }
    }

    /**
     * Inserts a Settings row for the account under the fixed account type, with UNGROUPED_VISIBLE
     * set to 1 or 0.
     */
    public static void setUngroupedVisible(Context context, Account account, boolean visible) {
        ContentValues values = new ContentValues();

        values.put(Settings.ACCOUNT_NAME, account.name);
        values.put(Settings.ACCOUNT_TYPE, "com.my.mail");
        values.put(Settings.UNGROUPED_VISIBLE, visible ? 1 : 0);
        context.getContentResolver().insert(Settings.CONTENT_URI, values);
    }

    /**
     * Adds one operation to the shared batch. It is built by RawContactWriter.forUpdate on the raw
     * contact's content URI, and the two flags are passed as they stand.
     */
    private static void queueRawContactUpdate(Context context, long rawContactId, ContactBatch contactBatch) {

        Uri rawContactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId);

            contactBatch.add(RawContactWriter.forUpdate(rawContactUri, true, true)
                    .build());
    }

    /**
     * Returns the RawContact id for a sync Id within the given account.
     *
     * @param resolver Content Resolver
     * @param accountName Account name of the RawContact
     * @param syncId   SyncId of the RawContact
     * @return Raw contact ID
     */
    private static long getRawContactId(ContentResolver resolver, String accountName, long syncId) {
        // The account type is fixed in the selection, while account name and source id are bound
        // arguments. Only the first matching row's _ID is returned.
        Cursor cursor = resolver.query(RawContactQuery.RAW_CONTACT_URI,
                RawContactQuery.RAW_CONTACT_PROJECTION,
                RawContacts.ACCOUNT_TYPE + "='" + "com.my.mail" + "' AND " + RawContacts.ACCOUNT_NAME + "=? AND "
                        + RawContacts.SOURCE_ID + "=?",
                new String[] { accountName, String.valueOf(syncId) }, null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }

        // Callers test for 0 as not found; it is also returned when the cursor is null.
        return 0;
    }

    /**
     * Acquires a client for the contacts authority only to see whether one exists, then frees it
     * at once: close() on API 24 (N) and later, release() before that. Returns true when a client
     * was obtained.
     */
    public static boolean isContactsProviderAvailable(Context context) {
        ContentProviderClient contactProvider = null;
        try {
            contactProvider = context.getContentResolver().acquireContentProviderClient(
                    ContactsContract.AUTHORITY);
        } finally {
            if (contactProvider != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    contactProvider.close();
                } else {
                    contactProvider.release();
                }
            }
        }

        return contactProvider != null;
    }

    /**
     * Deletes every raw contact of the account under the fixed type. CALLER_IS_SYNCADAPTER=true
     * makes the provider remove the rows outright instead of only flagging them as deleted.
     */
    public static void deleteRawContacts(Context context, Account account) {
        Uri uri = RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
                .appendQueryParameter(RawContacts.ACCOUNT_TYPE, "com.my.mail")
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, Boolean.TRUE.toString())
                .build();
        context.getContentResolver().delete(uri, null, null);
    }

    /**
     * Removes the Settings rows that setUngroupedVisible inserts for this account.
     */
    public static void deleteSettings(Context context, Account account) {
        context.getContentResolver().delete(Settings.CONTENT_URI, Settings.ACCOUNT_NAME + " = ? AND " + Settings.ACCOUNT_TYPE + " = ?", new String[]{account.name, "com.my.mail"});
    }

    /**
     * writeContactData reads these columns by index, so adding or reordering entries shifts those
     * reads.
     */
    private static final class ContactDataQuery {
        private ContactDataQuery() {
        }

        public static final Uri DATA_URI = Data.CONTENT_URI;
        public static final String[] DATA_PROJECTION = {Data._ID,
                RawContacts.SOURCE_ID, Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA15,
                Data.SYNC1};
    }

    /**
     * getRawContactId reads only index 0, the raw contact _ID.
     */
    private static final class RawContactQuery {
        public static final Uri RAW_CONTACT_URI = RawContacts.CONTENT_URI;
        public static final String[] RAW_CONTACT_PROJECTION = {RawContacts._ID,
                RawContacts.CONTACT_ID};
    }
}
