/*
 * Runs ContactsProvider in Robolectric and drives it through the content resolver as the app does.
 * The first test stores three contacts through the provider's DAO and queries with the pattern the
 * address suggestions use, checking which rows match, their order and the display name built from
 * the columns. The second deletes one contact by its row uri and checks the other is left.
 */
package ru.pelraro.mailbox.content.contact;

import static org.junit.Assert.assertEquals;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;

import com.j256.ormlite.dao.Dao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactsProviderTest {

    @Test
    public void suggestionsFindWordStartsByPriority() throws Exception {
        // Registers the provider under its authority so resolver calls on Contact.CONTENT_URI
        // reach it.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
        Context context = RuntimeEnvironment.getApplication();
        Dao<Contact, String> dao = ContactsProvider.getDao(context, Contact.class);
        // Priorities 1, 5 and 9; the query orders by priority descending and keeps at most five
        // rows.
        dao.create(new Contact("john.doe@example.org", "John", "Doe", null, 1, "me@example.org"));
        dao.create(new Contact("jane.doeson@example.org", "Jane", "Doeson", "Janie", 5, "me@example.org"));
        dao.create(new Contact("adoe@example.org", "Ann", "Adoe", null, 9, "me@example.org"));

        // the way the address suggestions ask: a word of the address starting with "doe"
        Cursor cursor = context.getContentResolver().query(Contact.CONTENT_URI,
                new String[]{"_id", "email", "name", "lastname", "display_name", "priority", "account"},
                "email_words LIKE ?", new String[]{"%*doe%"}, "priority DESC LIMIT 5");
        try {
            // Only jane.doeson (priority 5) and john.doe (priority 1) match: the "*" before "doe"
            // in the pattern ties the match to a word's start, so adoe is left out even with the
            // highest priority 9.
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("jane.doeson@example.org", cursor.getString(1));
            // A non-null display_name wins over the name and last name.
            assertEquals("Janie", Contact.getDisplayName(cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4)));
            cursor.moveToNext();
            // With a null display_name, name and last name are joined with a space.
            assertEquals("John Doe", Contact.getDisplayName(cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4)));
        } finally {
            // Closed in finally so a failed assert does not leak the cursor.
            cursor.close();
        }
    }

    @Test
    public void deletingOneContactByItsUriLeavesTheOthers() throws Exception {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
        Context context = RuntimeEnvironment.getApplication();
        Dao<Contact, String> dao = ContactsProvider.getDao(context, Contact.class);
        Contact bob = new Contact("bob@example.org", "Bob", "Roe", null, 1, "me@example.org");
        dao.create(bob);
        dao.create(new Contact("carol@example.org", "Carol", "Poe", null, 2, "me@example.org"));
        // Taken after both inserts so the check is relative and does not rest on how many rows the
        // table held before.
        long count = dao.countOf();

        // The id appended to the table uri limits the delete to that one row; the selection is
        // null.
        int deleted = context.getContentResolver().delete(ContentUris.withAppendedId(Contact.CONTENT_URI, bob.getId()), null, null);

        // The provider reports exactly one row deleted.
        assertEquals(1, deleted);
        assertEquals(count - 1, dao.countOf());
    }
}
