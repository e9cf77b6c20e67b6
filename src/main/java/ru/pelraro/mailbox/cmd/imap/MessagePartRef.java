package ru.pelraro.mailbox.cmd.imap;

import java.util.ArrayList;
import java.util.List;

/**
 * One MIME part of a message: the message, and the path to the part as body-part indexes, the
 * first index standing for the message itself.
 */
public class MessagePartRef {

    private final MessageLocator message;
    private final List<Integer> partIndexes;

    MessagePartRef(MessageLocator message, List<Integer> partIndexes) {
        this.message = message;
        this.partIndexes = partIndexes;
    }

    public MessageLocator getMessage() {
        return message;
    }

    /**
     * A fresh copy each call, since callers consume the list while walking the parts.
     */
    public List<Integer> getPartIndexes() {
        return new ArrayList<>(partIndexes);
    }

    public MessagePartRef getPartRef() {
        return this;
    }
}
