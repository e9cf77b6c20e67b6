package ru.pelraro.mailbox;

import java.io.Serializable;

/**
 * A login to one password-protected folder: what the folder password dialog hands to
 * DataManager.loginInFolder, and what the mailbox context keeps once the folder is unlocked.
 */
public class FolderLoginCommand2 implements FolderLogin, Serializable {

    private static final long serialVersionUID = 4101917392468410931L;

    private final long mFolderId;
    private final String mPassword;
    private String mError;

    public FolderLoginCommand2(long folderId, String password) {
        mFolderId = folderId;
        mPassword = password;
    }

    @Override
    public long getFolderId() {
        return mFolderId;
    }

    /**
     * The id of the folder whose stored data belongs to this login.
     */
    public Long getAccountId() {
        return mFolderId;
    }

    @Override
    public String getPassword() {
        return mPassword;
    }

    @Override
    public void setError(String error) {
        mError = error;
    }

    public String getError() {
        return mError;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FolderLoginCommand2 that = (FolderLoginCommand2) o;
        return mFolderId == that.mFolderId && (mPassword != null ? mPassword.equals(that.mPassword) : that.mPassword == null);
    }

    @Override
    public int hashCode() {
        int result = (int) (mFolderId ^ (mFolderId >>> 32));
        result = 31 * result + (mPassword != null ? mPassword.hashCode() : 0);
        return result;
    }
}
