/*
 * Runs mailbox access checks as a chain. Each check method either throws or returns this same
 * checker, so calls can be strung together. The checker holds the Android context, a replaceable
 * mailbox context and the data manager. The PIN, sign-in, folder and permission checks each build
 * a new access object on every call and hand the work to its checkAccess.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import java.util.Arrays;

import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AuthAccess;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.FolderAccess;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.PermissionAccess;
import ru.pelraro.mailbox.content.PinAccess;

/**
 * Runs the access rules for a mailbox one after another; the first one that fails throws.
 */
public class MailboxAccessChecker {

    private final Context mContext;
    /**
     * Not final: setMailboxContext swaps it, and later sign-in and folder checks use whichever
     * context was set last.
     */
    private MailboxContext mMailboxContext;
    private final DataManager mDataManager;

    public MailboxAccessChecker(Context context, MailboxContext mailboxContext, DataManager dataManager) {
        mContext = context;
        mMailboxContext = mailboxContext;
        mDataManager = dataManager;
    }

    void setMailboxContext(MailboxContext mailboxContext) {
        mMailboxContext = mailboxContext;
    }

    public MailboxAccessChecker checkDataManagerAccess() throws DataManagerNotReadyException {
        if (!mDataManager.isInitialized()) {
            // Because this exception extends AccessibilityException, a caller that catches
            // AccessibilityException also gets the not-ready case.
            throw new DataManagerNotReadyException();
        }
        return this;
    }

    public MailboxAccessChecker checkPinAccess() throws AccessibilityException {
        new PinAccess(mContext).checkAccess();
        return this;
    }

    public MailboxAccessChecker checkAuthorizedAccess() throws AccessibilityException {
        // The sign-in check reads the mailbox context field at call time, not at construction.
        new AuthAccess(mContext, mMailboxContext).checkAccess();
        return this;
    }

    public MailboxAccessChecker checkFolderAccess(MailBoxFolder folder) throws AccessibilityException {
        new FolderAccess(mMailboxContext, folder).checkAccess();
        return this;
    }

    public MailboxAccessChecker checkPermissions(Permission... permissions) throws AccessibilityException {
        // The varargs array becomes a list; with no arguments an empty list is passed.
        new PermissionAccess(mContext, Arrays.asList(permissions)).checkAccess();
        return this;
    }

    /**
     * The data manager has not finished loading the accounts and folders.
     */
    public static class DataManagerNotReadyException extends AccessibilityException {

        private static final long serialVersionUID = -2286125417335452036L;
    }
}
