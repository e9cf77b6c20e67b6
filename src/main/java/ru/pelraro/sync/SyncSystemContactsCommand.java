/*
 * Copies the server address book of every mail account into the device contacts provider, or
 * clears those device contacts when contact sync is turned off in settings. runSync takes the
 * account from the command's Bundle, checks contact permissions and provider access, and then
 * calls syncAddressBook. That method runs syncAllAccounts inside a SafeQuery, but only when the
 * given account supports the address-book feature. Each account's user data holds a sync marker. A
 * merge sets it to 1, and a wipe resets it to 0, so the next merge is treated as a first sync.
 */
package ru.pelraro.sync;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.contact.Phone;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.bitmapfun.upgrade.AvatarUrlCreator;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.safeutils.SafeQuery;

@LogConfig(logLevel = Level.D,
           logTag = "SyncSystemContactsCommand")
public class SyncSystemContactsCommand extends Command {
    private static final Log log = Log.getLog(SyncSystemContactsCommand.class);

    private final Context appContext;

    /**
     * The application context is kept rather than the caller's context, so this command does not
     * hold on to an activity.
     */
    public SyncSystemContactsCommand(Context context, Bundle args) {
        super(args);
        appContext = context.getApplicationContext();
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getCommandGroupExecutor();
    }

    @Override
    @Nullable
    protected Object onExecute(CommandContext context) {
        return runSync(context);
    }

    @Nullable
    protected CommandStatus<?> runSync(CommandContext params) {
        // The id is only logged. The account under "bundle_account" is required, and its absence
        // is the one case that throws.
        log.d("Syncing contacts task with ID " + ((Bundle) getParams()).getInt("bundle_id"));
        Account account = ((Bundle) getParams()).getParcelable("bundle_account");
        if (account == null) {
            log.e("Exiting with exception");
            throw new IllegalArgumentException("task cannot be executed without account");
        }

        // Missing permissions or an unavailable provider skip the sync and fall through to OK.
        // Only a false result from syncAddressBook produces ERROR.
        if (!Permission.READ_CONTACTS.isGranted(appContext) || !Permission.WRITE_CONTACTS.isGranted(appContext)) {
            log.e("Exiting contacts sync with RESULT_RESCHEDULE");
        } else if (!ContactManager.isContactsProviderAvailable(appContext)) {
            log.e("Contact provider is not accessible. Exiting with RESULT_FAILURE");
        } else if (!syncAddressBook(account)) {
            return new CommandStatus.ERROR<>();
        }

        return new CommandStatus.OK<>();
    }


    private boolean syncAddressBook(Account account) {
        // An account without MailFeature.ADDRESS_BOOK counts as success with nothing done.
        // Otherwise the result comes from the SafeQuery, whose body always returns true and which
        // is given false as its default.
        return !CommonDataManager.from(appContext).isFeatureSupported(account.name, MailFeature.ADDRESS_BOOK) || new SafeQuery<Boolean, Context>(appContext) {
            @Override
            protected Boolean query(Context c) {
                // When the setting is off, syncAllAccounts wipes device contacts instead of
                // merging, so turning sync off removes previously merged entries.
                boolean forceSync = BaseSettingsActivity.isContactsSyncEnabled(c);
                syncAllAccounts(forceSync);
                log.e("Exiting contacts sync with RESULT_SUCCESS");
                return true;
            }
        }.withDefault(false).execute();
    }

    private void syncAllAccounts(boolean mergeContacts) {
        // This loops over every account of type "com.my.mail", not only the account taken from the
        // parameters.
        for (Account acc : Authenticator.getInstance(appContext.getApplicationContext()).getAccountsByType("com.my.mail")) {
            if (mergeContacts) {
                mergeContacts(acc, loadContacts(acc.name));
            } else {
                // Removing raw contacts and settings and then writing marker 0 means the next
                // merge runs the first-sync branch again.
                ContactManager.deleteRawContacts(appContext, acc);
                ContactManager.deleteSettings(appContext, acc);
                writeSyncMarker(acc, 0);
            }
        }
    }

    private void mergeContacts(Account account, List<Contact> serverContacts) {
        log.d("mergeContacts()");
        // first sync of this account
        if (readSyncMarker(account) == 0) {
            ContactManager.setUngroupedVisible(appContext, account, true);
        }

        ContactManager.syncContacts(appContext, account.name, buildContactRecords(account.name, serverContacts),
            0);

        // The marker is written only after syncContacts returns, so an exception there leaves the
        // account still looking unsynced.
        writeSyncMarker(account, 1);
    }

    private List<ContactRecord> buildContactRecords(String account, List<Contact> contacts) {
        List<ContactRecord> records = new ArrayList<>();

        for (Contact contact : contacts) {
            // The id is the int hash of account name plus email, widened to long, so it may be
            // negative. The same account and email pair always gives the same id, and the same
            // email under two accounts gives different ids.
            long cid = (account + contact.getEmail()).hashCode();
            // The avatar URL is built for the 90x90 size from the contact's email and name.
            String avatar = AvatarUrlCreator.createUrl(appContext, contact.getEmail(), contact.getName(),
                    AvatarUrlCreator.AvatarSize.IMAGE_SIZE_90x90.getSize());
            List<ContactRecord.PhoneRecord> phones = new ArrayList<>();
            for (Phone phone : contact.getPhones()) {
                phones.add(new ContactRecord.PhoneRecord(phone.getPhoneNumber(), phone.getType()));
            }

            ContactRecord record = ContactRecord.create(null, contact.getName(),
                contact.getLastName(), contact.getNick(), contact.getEmail(), avatar, cid, phones);

            records.add(record);
        }

        return records;
    }

    /**
     * Returns every row of Contact.CONTENT_URI whose account column equals the given name. A null
     * cursor gives an empty list.
     */
    private List<Contact> loadContacts(String account) {
        String[] columns = {
            "_id",
            "email",
            "name",
            "lastname",
            "display_name",
            "priority",
            "account",
        };
        Cursor cursor = appContext.getContentResolver().query(
            Contact.CONTENT_URI, columns, "account = ?", new String[] {account}, null);

        List<Contact> contacts = new ArrayList<>();
        if (cursor != null) {
            // On an empty cursor, moveToFirst fails and isAfterLast is already true, so the loop
            // body never runs.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                Contact contact = readContact(cursor);
                contacts.add(contact);
            }
            cursor.close();
        }

        return contacts;
    }

    private static Contact readContact(Cursor cursor) {
        // Columns are looked up by name, so they must match the projection in loadContacts. "_id"
        // is requested but not read.
        String email = cursor.getString(cursor.getColumnIndex("email"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String lname = cursor.getString(cursor.getColumnIndex("lastname"));
        String dname = cursor.getString(cursor.getColumnIndex("display_name"));
        int priority = cursor.getInt(cursor.getColumnIndex("priority"));
        String account = cursor.getString(cursor.getColumnIndex("account"));

        return new Contact(email, name, lname, dname, priority, account);
    }

    private long readSyncMarker(Account account) {
        String marker = Authenticator.getInstance(appContext).getUserData(account, "ru.pelraro.android.sync.marker");
        // A null or empty value gives 0. Any other value must parse as a long, or parseLong throws
        // NumberFormatException.
        return !TextUtils.isEmpty(marker) ? Long.parseLong(marker) : 0;
    }

    private void writeSyncMarker(Account account, long marker) {
        Authenticator.getInstance(appContext).setUserData(account, "ru.pelraro.android.sync.marker", Long.toString(marker));
    }
}
