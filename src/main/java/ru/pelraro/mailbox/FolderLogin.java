package ru.pelraro.mailbox;

/**
 * The password entered for a password-protected folder, as the folder login request sends it.
 * The request writes its error text back here when the server refuses the password.
 */
public interface FolderLogin {

    long getFolderId();

    String getPassword();

    void setError(String error);
}
