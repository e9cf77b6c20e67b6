package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.FolderLoginCommand2;

/**
 * The account and folder a mail command works on, with the transport that serves the account.
 */
public interface MailboxContext {

    MailboxProfile getProfile();

    long getFolderId();

    Transport getTransport();

    /**
     * True when every requirement of the feature is met for this account.
     */
    <P> boolean isFeatureSupported(MailFeature<P> feature, P... params);

    /**
     * The login entered for a password-protected folder, or null when there is none.
     */
    FolderLoginCommand2 getFolderLogin(long folderId);

    void clearFolderLogin(long folderId);

    void clearFolderLogins();
}
