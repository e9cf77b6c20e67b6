/*
 * Stores two contacts for one account through the contacts provider's DAO, then checks that the
 * chooser adapter lists them all selected, fills each row from its contact, and clears every
 * selection on a select-all toggle. A row view built for one position is then reused for another,
 * which checks that the check state is bound again.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.my.mail.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.contact.ContactsProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContactChooserAdapterTest {

    @Test
    public void storedContactsAreOfferedAllCheckedAndCanBeUnchecked() throws Exception {
        // Registers the contacts provider with Robolectric before its DAO is asked for.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
        Context context = RuntimeEnvironment.getApplication();
        Dao<Contact, String> dao = ContactsProvider.getDao(context, Contact.class);
        dao.create(new Contact("ann@example.org", "Ann", "Lee", null, 1, "chooser@example.org"));
        dao.create(new Contact("bob@example.org", "Bob", "Ray", "Bobby", 2, "chooser@example.org"));
        // Reading back by the account column yields exactly the two rows just created, and these
        // are what the adapter is given.
        List<Contact> stored = dao.queryForEq(Contact.COL_NAME_ACCOUNT, "chooser@example.org");
        assertEquals(2, stored.size());

        ContactChooserAdapter adapter = new ContactChooserAdapter(context);
        adapter.setContacts(stored);
        assertNotEquals(adapter.getItemId(0), adapter.getItemId(1));

        View row = adapter.getView(1, null, new FrameLayout(context));
        assertTrue(((CheckBox) row.findViewById(R.id.checkbox)).isChecked());
        // For Bob the name line shows the nickname Bobby rather than his first or last name.
        assertEquals("Bobby", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("bob@example.org", ((TextView) row.findViewById(R.id.data)).getText().toString());
        assertEquals(2, adapter.getSelectedContacts().size());

        // With both contacts already selected, the toggle deselects all of them.
        adapter.toggleSelectAll();
        assertTrue(adapter.getSelectedContacts().isEmpty());
        // Passing the old row back as the reusable view checks that it is bound again to the new,
        // unchecked state.
        row = adapter.getView(0, row, new FrameLayout(context));
        assertFalse(((CheckBox) row.findViewById(R.id.checkbox)).isChecked());
    }
}
