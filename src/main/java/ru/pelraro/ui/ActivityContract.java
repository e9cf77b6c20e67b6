package ru.pelraro.ui;

import ru.pelraro.mailbox.content.contact.Contact;

/**
 * The activity of the address book: it gets the contact the user picks.
 */
public interface ActivityContract {

    void onContactSelected(Contact contact);
}
