package ru.pelraro.sync;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

/**
 * Writes one raw contact of the mail account into a {@link ContactBatch}: a new raw contact with
 * its data rows, or changes to the data rows of an existing one.
 */
public class RawContactWriter {

    private static final String ACCOUNT_TYPE = "com.my.mail";

    private final ContactBatch batch;
    private final boolean isSyncOperation;
    private final long rawContactId;
    private final int backReference;
    private final boolean isNewContact;

    private RawContactWriter(ContactBatch batch, boolean isSyncOperation, long rawContactId, int backReference, boolean isNewContact) {
        this.batch = batch;
        this.isSyncOperation = isSyncOperation;
        this.rawContactId = rawContactId;
        this.backReference = backReference;
        this.isNewContact = isNewContact;
    }

    /**
     * Adds the insert of a new raw contact of the account; the data rows set next belong to it.
     */
    public static RawContactWriter create(Context context, long sourceId, String accountName, boolean isSyncOperation, ContactBatch batch) {
        int backReference = batch.getCount();
        batch.add(forInsert(RawContacts.CONTENT_URI, isSyncOperation, true)
                .withValue(RawContacts.SOURCE_ID, String.valueOf(sourceId))
                .withValue(RawContacts.ACCOUNT_TYPE, ACCOUNT_TYPE)
                .withValue(RawContacts.ACCOUNT_NAME, accountName)
                .build());
        return new RawContactWriter(batch, isSyncOperation, 0, backReference, true);
    }

    /**
     * A writer for the data rows of a raw contact that exists.
     */
    public static RawContactWriter createForRawContact(Context context, long rawContactId, boolean isSyncOperation, ContactBatch batch) {
        return new RawContactWriter(batch, isSyncOperation, rawContactId, 0, false);
    }

    /**
     * An update of the row, marked as the sync adapter's own when isSyncOperation; markDeleted sets
     * the row's deleted flag (how a contact gone from the server leaves the phone).
     */
    public static ContentProviderOperation.Builder forUpdate(Uri uri, boolean isSyncOperation, boolean markDeleted) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(asSyncAdapter(uri, isSyncOperation));
        if (markDeleted) {
            builder.withValue(RawContacts.DELETED, 1);
        }
        return builder;
    }

    private static ContentProviderOperation.Builder forInsert(Uri uri, boolean isSyncOperation, boolean yieldAllowed) {
        return ContentProviderOperation.newInsert(asSyncAdapter(uri, isSyncOperation)).withYieldAllowed(yieldAllowed);
    }

    private static Uri asSyncAdapter(Uri uri, boolean isSyncOperation) {
        return isSyncOperation
                ? uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build()
                : uri;
    }

    private ContentProviderOperation.Builder newDataRow(String mimeType) {
        ContentProviderOperation.Builder builder = forInsert(Data.CONTENT_URI, isSyncOperation, false);
        if (isNewContact) {
            builder.withValueBackReference(Data.RAW_CONTACT_ID, backReference);
        } else {
            builder.withValue(Data.RAW_CONTACT_ID, rawContactId);
        }
        return builder.withValue(Data.MIMETYPE, mimeType);
    }

    private ContentProviderOperation.Builder rawContactUpdate() {
        if (isNewContact) {
            return ContentProviderOperation.newUpdate(asSyncAdapter(RawContacts.CONTENT_URI, isSyncOperation))
                    .withSelection(RawContacts._ID + "=?", new String[1])
                    .withSelectionBackReference(0, backReference);
        }
        return forUpdate(RawContacts.CONTENT_URI, isSyncOperation, false)
                .withSelection(RawContacts._ID + "=?", new String[]{String.valueOf(rawContactId)});
    }

    public RawContactWriter setName(String displayName, String firstName, String lastName) {
        if (!TextUtils.isEmpty(displayName) || !TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName)) {
            batch.add(newDataRow(StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.DISPLAY_NAME, displayName)
                    .withValue(StructuredName.GIVEN_NAME, firstName)
                    .withValue(StructuredName.FAMILY_NAME, lastName)
                    .build());
        }
        return this;
    }

    public RawContactWriter setEmail(String email) {
        if (!TextUtils.isEmpty(email)) {
            batch.add(newDataRow(Email.CONTENT_ITEM_TYPE)
                    .withValue(Email.DATA, email)
                    .withValue(Email.TYPE, Email.TYPE_OTHER)
                    .build());
        }
        return this;
    }

    /**
     * Stamps the raw contact with the sync that wrote it.
     */
    public RawContactWriter setSyncId(long syncId) {
        batch.add(rawContactUpdate().withValue(RawContacts.SYNC1, String.valueOf(syncId)).build());
        return this;
    }

    public RawContactWriter setNickname(String nickname) {
        if (!TextUtils.isEmpty(nickname)) {
            batch.add(newDataRow(Nickname.CONTENT_ITEM_TYPE)
                    .withValue(Nickname.NAME, nickname)
                    .build());
        }
        return this;
    }

    public RawContactWriter addPhone(String number, int type) {
        if (!TextUtils.isEmpty(number)) {
            batch.add(newDataRow(Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, number)
                    .withValue(Phone.TYPE, type)
                    .build());
        }
        return this;
    }

    /**
     * Updates the name row at the uri when the record's names differ from the stored ones.
     */
    public RawContactWriter updateName(Uri uri, String storedFirstName, String storedLastName, String storedDisplayName,
                                       String firstName, String lastName, String displayName) {
        if (!TextUtils.equals(storedFirstName, firstName) || !TextUtils.equals(storedLastName, lastName)
                || (displayName != null && !TextUtils.equals(storedDisplayName, displayName))) {
            ContentProviderOperation.Builder builder = forUpdate(uri, isSyncOperation, false)
                    .withValue(StructuredName.GIVEN_NAME, firstName)
                    .withValue(StructuredName.FAMILY_NAME, lastName);
            if (displayName != null) {
                builder.withValue(StructuredName.DISPLAY_NAME, displayName);
            }
            batch.add(builder.build());
        }
        return this;
    }

    /**
     * Removes a stored phone row; the record's phones are written anew after.
     */
    public RawContactWriter deletePhone(Uri uri) {
        batch.add(ContentProviderOperation.newDelete(asSyncAdapter(uri, isSyncOperation)).build());
        return this;
    }

    /**
     * Updates the email row at the uri when the record's email differs from the stored one.
     */
    public RawContactWriter updateEmail(String email, String storedEmail, Uri uri) {
        if (!TextUtils.isEmpty(email) && !TextUtils.equals(email, storedEmail)) {
            batch.add(forUpdate(uri, isSyncOperation, false).withValue(Email.DATA, email).build());
        }
        return this;
    }

    /**
     * Ties an existing raw contact to the server contact by its source id.
     */
    public RawContactWriter linkRawContact(long sourceId, Uri rawContactUri) {
        batch.add(forUpdate(rawContactUri, isSyncOperation, false)
                .withValue(RawContacts.SOURCE_ID, String.valueOf(sourceId))
                .build());
        return this;
    }
}
