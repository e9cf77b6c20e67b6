package ru.pelraro.ui;

import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * The activity told how the password entry for a protected folder ended.
 */
public interface FolderLoginCallbacks {

    void onFolderLoginCancelled(MailBoxFolder folder);

    void onFolderLoginDenied();

    void onFolderLoginCompleted();
}
