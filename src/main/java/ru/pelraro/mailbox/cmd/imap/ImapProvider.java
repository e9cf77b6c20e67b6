package ru.pelraro.mailbox.cmd.imap;

/**
 * The mail provider selected for an account: its servers, the full names of its system folders,
 * and whether the app can log in to it.
 */
public interface ImapProvider extends ProviderEndpoints, FolderIdCache {

    boolean isSupported();

    boolean isCredentialsNotFound();
}
