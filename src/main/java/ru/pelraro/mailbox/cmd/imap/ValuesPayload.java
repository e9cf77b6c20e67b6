package ru.pelraro.mailbox.cmd.imap;

import javax.annotation.Nullable;

/**
 * The message a sent reply or forward refers to, as read from its id; empty when the id is not
 * an IMAP message id.
 */
class ValuesPayload {

    @Nullable
    private final MessageLocator original;

    ValuesPayload(@Nullable MessageLocator original) {
        this.original = original;
    }

    @Nullable
    MessageLocator getOriginal() {
        return original;
    }
}
