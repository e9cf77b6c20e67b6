package ru.pelraro.mailbox.cmd.imap;

/**
 * The mail provider selected for an account: its servers, and whether the app can log in to it.
 */
public interface ImapProvider extends ProviderEndpoints {

    boolean isSupported();

    boolean isCredentialsNotFound();
}
