package ru.pelraro.mailbox.cmd.imap;

/**
 * A command that acts on messages and tells their ids.
 */
interface NamesProvider {

    String[] getNames();
}
