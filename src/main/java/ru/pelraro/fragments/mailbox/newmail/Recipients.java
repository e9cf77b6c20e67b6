package ru.pelraro.fragments.mailbox.newmail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.utils.address.ParsedAddress;

/**
 * The addresses of a message's "to", "cc" and "bcc" fields, as the send checks see them.
 */
public class Recipients {

    private final List<ParsedAddress> to;
    private final List<ParsedAddress> cc;
    private final List<ParsedAddress> bcc;

    public Recipients(List<ParsedAddress> to, List<ParsedAddress> cc, List<ParsedAddress> bcc) {
        this.to = to == null ? Collections.<ParsedAddress>emptyList() : to;
        this.cc = cc == null ? Collections.<ParsedAddress>emptyList() : cc;
        this.bcc = bcc == null ? Collections.<ParsedAddress>emptyList() : bcc;
    }

    /**
     * Every address of the three fields, "to" first.
     */
    public List<ParsedAddress> getAll() {
        List<ParsedAddress> all = new ArrayList<>(to);
        all.addAll(cc);
        all.addAll(bcc);
        return all;
    }
}
