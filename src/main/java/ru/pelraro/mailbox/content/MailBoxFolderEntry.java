package ru.pelraro.mailbox.content;

/**
 * A folder as a folder list shows it.
 */
public interface MailBoxFolderEntry {

    Long getId();

    String getName();

    int getMessagesCount();

    int getUnreadMessagesCount();

    boolean isAccessRestricted();
}
