package ru.pelraro.mailbox.cmd.imap;

/**
 * Knows the app's folder id for some IMAP folders by their full name.
 */
public interface FolderIdCache {

    /**
     * The folder id, or -1 when the name is not known.
     */
    long lookupId(String folderFullName);
}
