package ru.pelraro.mailbox.content;

import android.content.Context;

/**
 * A folder as a folder list shows it.
 */
public interface MailBoxFolderEntry {

    Long getId();

    String getName();

    /**
     * The name to show: for the system folders in the user's language.
     */
    String getName(Context context);

    /**
     * Whether the folder is a subfolder of another.
     */
    boolean hasParent();

    int getMessagesCount();

    int getUnreadMessagesCount();

    boolean isAccessRestricted();
}
