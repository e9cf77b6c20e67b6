package ru.pelraro.sync;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import com.j256.ormlite.misc.TransactionManager;

import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.contact.ContactsProvider;
import ru.pelraro.util.log.Log;

/**
 * Keeps the account's address book, as loaded from the mail server, in the app's own contacts
 * table ({@link Contact#CONTENT_URI}): the account's rows become the loaded contacts. The address
 * book screen reads them from there, and the phone's contacts are written from there by
 * {@link SyncSystemContactsCommand}.
 */
public class MergeContacsLocal {

    private static final Log LOG = Log.getLog(MergeContacsLocal.class);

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
        final Dao<Contact, String> dao = ContactsProvider.getDao(context, Contact.class);
        if (dao == null) {
            return;
        }
        try {
            TransactionManager.callInTransaction(dao.getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws SQLException {
                    DeleteBuilder<Contact, String> delete = dao.deleteBuilder();
                    delete.where().eq(Contact.COL_NAME_ACCOUNT, accountName);
                    delete.delete();
                    for (Contact contact : contacts) {
                        Contact row = new Contact(contact.getEmail(), contact.getName(), contact.getLastName(),
                                contact.getDisplayName(), contact.getPriority(), accountName);
                        row.setNick(contact.getNick());
                        row.setPhones(contact.getPhones());
                        dao.create(row);
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            LOG.e("Unable to store the address book of " + accountName, e);
            return;
        }
        context.getContentResolver().notifyChange(Contact.CONTENT_URI, null);
    }
}
