/*
 * Checks how a ResourceObserver decides, from the MIME types it was given, whether a content uri
 * concerns it. The provider authority and the table segment must both match, a collection type
 * matches the table uri but not a row under it, and an item type matches the row uri.
 */
package ru.pelraro.mailbox.content.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceObserverTest {

    @Test
    public void accountUrisConcernTheAccountsAndTheTablesOfAnAccount() {
        // One observer may take several types; here the item and the collection type of the
        // accounts table.
        ResourceObserver accounts = new ResourceObserver("vnd.android.cursor.item/vnd.com.my.mailbox.content.accounts",
                "vnd.android.cursor.dir/vnd.com.my.mailbox.content.accounts");
        ResourceObserver messages = new ResourceObserver("vnd.android.cursor.dir/vnd.com.my.mailbox.content.mail_message");

        // The collection type matches the bare table uri, and the item type matches one account
        // under it.
        assertTrue(accounts.isObserving(Uri.parse("content://com.my.mailbox.content/account")));
        assertTrue(accounts.isObserving(Uri.parse("content://com.my.mailbox.content/account/ann@example.org")));
        // A table under an account belongs to that table's type, not to the accounts type.
        assertFalse(accounts.isObserving(Uri.parse("content://com.my.mailbox.content/account/ann@example.org/mail_message")));
        assertTrue(messages.isObserving(Uri.parse("content://com.my.mailbox.content/account/ann@example.org/mail_message")));
        // Same account, another table, so the message observer ignores it.
        assertFalse(messages.isObserving(Uri.parse("content://com.my.mailbox.content/account/ann@example.org/folder")));
        // The table name matches but the authority does not, and that is enough to refuse it.
        assertFalse("another provider's table", messages.isObserving(Uri.parse("content://com.my.mailbox.contacts/mail_message")));
    }

    @Test
    public void aRowUriConcernsOnlyItemObservers() {
        ResourceObserver contactList = new ResourceObserver("vnd.android.cursor.dir/vnd.com.my.mailbox.contacts.contact");
        ResourceObserver contactRow = new ResourceObserver("vnd.android.cursor.item/vnd.com.my.mailbox.contacts.contact");

        assertTrue(contactList.isObserving(Uri.parse("content://com.my.mailbox.contacts/contact")));
        // A row id after the table takes the uri out of the collection type.
        assertFalse(contactList.isObserving(Uri.parse("content://com.my.mailbox.contacts/contact/7")));
        assertTrue(contactRow.isObserving(Uri.parse("content://com.my.mailbox.contacts/contact/7")));
    }
}
