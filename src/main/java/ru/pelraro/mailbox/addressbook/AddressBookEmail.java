package ru.pelraro.mailbox.addressbook;

/**
 * A bare address row of a recipient drop-down (no contact behind it); picking it passes the
 * address on to the recipient selection listener.
 */
public class AddressBookEmail {

    private final String value;

    public AddressBookEmail(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
