package ru.pelraro.mailbox.addressbook;

import ru.pelraro.mailbox.addressbook.AddressbookAutoCompleteAdapter.SudggestionType;
import ru.pelraro.mailbox.content.contact.Contact;

/**
 * One suggestion of the recipient auto-complete: an address with the name to show, its priority
 * and how it matched the typed prefix. Two suggestions are equal when their addresses are.
 */
public class AddressBookContact {

    public final String email;
    public final String name;
    public final Integer priority;
    public SudggestionType type;

    public AddressBookContact(String email, String name, int priority, SudggestionType type) {
        this.email = email == null ? "" : email.toLowerCase();
        this.name = name;
        this.priority = priority;
        this.type = type;
    }

    public AddressBookContact(Contact contact, SudggestionType type) {
        this(contact.getEmail(), contact.getDisplayName(), contact.getPriority(), type);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return email.equals(((AddressBookContact) o).email);
    }

    @Override
    public int hashCode() {
        return email.hashCode();
    }

    /**
     * The address as it is typed into a recipient field, followed by the ", " separator.
     */
    @Override
    public String toString() {
        return "\"" + name + "\" <" + email + ">, ";
    }
}
