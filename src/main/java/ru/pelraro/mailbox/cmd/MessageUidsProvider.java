package ru.pelraro.mailbox.cmd;

/**
 * A command that changes message ids (an IMAP move gives messages new UIDs) and reports the ids
 * they have afterwards.
 */
public interface MessageUidsProvider {

    String[] getUids();
}
