package ru.pelraro.fragments.mailbox;

import java.util.List;

import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * A screen that shows the folders of an account once they are loaded.
 */
public interface FoldersReceiver {

    void setFolders(List<MailBoxFolder> folders);
}
