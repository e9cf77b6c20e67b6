package ru.pelraro.fragments.mailbox.newmail;

/**
 * One recipient chip of a recipient field: the address it stands for and the name shown on it.
 * A chip made from a typed address, or from an address with no name, shows the address itself.
 */
public class FromEmailChip {

    public final String address;
    public final String name;

    public FromEmailChip(String address) {
        this(address, address);
    }

    public FromEmailChip(String address, String name) {
        this.address = address;
        this.name = android.text.TextUtils.isEmpty(name) ? address : name;
    }
}
