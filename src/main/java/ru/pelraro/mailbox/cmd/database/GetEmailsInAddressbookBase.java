/*
 * Decides which sender addresses are known as contacts. A subclass's collectEmails turns the
 * params' addresses into a set of email strings. request() first looks those up in the
 * Contact.CONTENT_URI provider. Any not found there are then matched against the system contacts
 * through SystemContactsProviderHelper. The union of both hits is returned, and an
 * IllegalStateException is returned inside the response rather than thrown.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.contact.SystemContactsProviderHelper;
import ru.pelraro.utils.address.AddressParser;
import ru.pelraro.utils.address.ParsedAddress;

public abstract class GetEmailsInAddressbookBase<T extends GetEmailsInAddressbookBase.AddressParams> extends DatabaseCommand<T, MailMessage, Integer> {

    /**
     * Kept for the content resolver query and the system contacts helper, both of which need a
     * Context.
     */
    private Context context;

    public GetEmailsInAddressbookBase(Context context, T addressParams) {
        super(context, MailMessage.class, addressParams);
        this.context = context;
    }

    @Override
    @NonNull
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("NETWORK");
    }

    /**
     * Collects the email of every contact the helper matched; duplicates collapse in the set.
     */
    private Set<String> findContactEmails(Set<String> emails) {
        List<Contact> contacts = SystemContactsProviderHelper.matchEmails(context, emails.toArray(new String[0]));
        Set<String> contactEmail = new HashSet<String>();
        for (Contact contact : contacts) {
            contactEmail.add(contact.getEmail());
        }
        return contactEmail;
    }

    /**
     * Builds one IN selection with a placeholder per email. For two emails the builder holds
     * "email IN ( ? ,? ,"; deleting the last character and appending " )" gives "email IN ( ? ,?
     * )", bound to the two emails in the set's iteration order.
     */
    protected Set<String> queryExistingEmails(Set<String> emails) {

        StringBuilder likeQueryBuilder = new StringBuilder("email IN ( ");
        for (String email : emails) {
            likeQueryBuilder.append("? ,");
        }
        likeQueryBuilder.deleteCharAt(likeQueryBuilder.length() - 1); // delete last ','
        likeQueryBuilder.append(" )");

        // The selection arguments come from the same set, so their count always equals the number
        // of placeholders.
        Cursor cursor = context.getContentResolver().query(Contact.CONTENT_URI,
                new String[]{"_id", "email"},
                likeQueryBuilder.toString(),
                emails.toArray(new String[0]),
                null);

        Set<String> result = new HashSet<>();
        try {
            // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop
            // adds nothing and an empty set is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                result.add(cursor.getString(cursor.getColumnIndex("email")));
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns the email of the first address parsed from the From value. If parsing yields no
     * entries, the raw From string is returned, and a null From returns null.
     */
    protected String getSenderAddress(MailItem item) {
        if (item.getFrom() != null) {
            ParsedAddress[] res = AddressParser.parse(item.getFrom());
            if (res.length > 0) {
                return res[0].getEmail();
            }
        }
        return item.getFrom();
    }

    /**
     * The provider is queried first, and its hits are removed from allEmails so the helper sees
     * only the rest. The helper is skipped when nothing remains. Example: {a, b, c} with the
     * provider finding a sends {b, c} to the helper; if it finds c, the result is {a, c}.
     */
    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        try {
            Set<String> allEmails = collectEmails(dao, getParams().getAddresses());
            Set<String> result = new HashSet<>(queryExistingEmails(allEmails));
            allEmails.removeAll(result);
            if (!allEmails.isEmpty()) {
                result.addAll(findContactEmails(allEmails));
            }
            return new AsyncDbHandler.CommonResponse<>(result);
        } catch (IllegalStateException e) {
            return new AsyncDbHandler.CommonResponse<>(e);
        }

    }

    /**
     * The returned set is modified by request() through removeAll, so implementations must return
     * a modifiable set.
     */
    protected abstract Set<String> collectEmails(Dao<MailMessage, Integer> dao, String ... addresses) throws SQLException;

    /**
     * Holds an account and a list of address strings; subclasses decide what those strings mean.
     */
    public static class AddressParams {
        private final String account;
        private final String[] addresses;

        public AddressParams(String account, String ... addresses) {
            this.account = account;

            this.addresses = addresses;
        }

        /**
         * Equality compares the account and the array contents element by element, not the array
         * references.
         */
        @SuppressWarnings("SimplifiableIfStatement")
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AddressParams that = (AddressParams) o;

            if (account != null ? !account.equals(that.account) : that.account != null)
                return false;
            return Arrays.equals(addresses, that.addresses);

        }

        /**
         * Returns a copy, so callers cannot change the stored array through it.
         */
        public String[] getAddresses() {
            return Arrays.copyOf(addresses, addresses.length);
        }

        @Override
        public int hashCode() {
            int result = account != null ? account.hashCode() : 0;
            result = 31 * result + (addresses != null ? Arrays.hashCode(addresses) : 0);
            return result;
        }

        public String getAccount() {
            return account;
        }
    }
}
