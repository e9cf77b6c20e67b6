/*
 * Gathers access checks as flags, folder id sets and a permission list, then runs them in one pass
 * through an internally built MailboxAccessChecker. executeChecks runs them in a fixed order: data
 * manager, PIN, sign-in, strict folders, pending folders, permissions. The first failure throws
 * and stops the rest. Folder ids are turned into folders by the supplied FolderResolver only at
 * execute time, so folders that became known in the meantime are found.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.Permission;

/**
 * Collects which access checks an action needs and runs them all at once in
 * {@link #executeChecks()}. By default the data manager, the PIN and the sign-in are checked;
 * folders and permissions only when added.
 */
public class PendingAccessChecker {

    private final MailboxAccessChecker mChecker;
    private final FolderResolver mFolderResolver;
    private boolean mDataManagerCheck = true;
    private boolean mPinAccessCheck = true;
    private boolean mAuthorizedAccessCheck = true;
    /**
     * Turning this off ignores both folder sets at once; the skip set plays no role then.
     */
    private boolean mFoldersAccessCheck = true;
    /**
     * Linked sets drop duplicate ids and keep insertion order, so folders are checked in the order
     * they were added.
     */
    private final Set<Long> mFolders = new LinkedHashSet<>();
    private final Set<Long> mPendingFolders = new LinkedHashSet<>();
    /**
     * A skipped id is excluded from both the strict and the pending set. For example, add 5 and 7,
     * skip 7: only folder 5 is resolved and checked.
     */
    private final Set<Long> mSkippedFolders = new LinkedHashSet<>();
    private final List<Permission> mPermissions = new ArrayList<>();

    public PendingAccessChecker(Context context, MailboxContext mailboxContext, DataManager dataManager, FolderResolver folderResolver) {
        // The checker is owned here and never exposed; the mailbox context reaches it only through
        // setMailboxContext.
        mChecker = new MailboxAccessChecker(context, mailboxContext, dataManager);
        mFolderResolver = folderResolver;
    }

    public void setMailboxContext(MailboxContext mailboxContext) {
        // Takes effect on the next executeChecks; nothing already run is repeated.
        mChecker.setMailboxContext(mailboxContext);
    }

    public PendingAccessChecker disableDataManagerCheck() {
        mDataManagerCheck = false;
        return this;
    }

    public PendingAccessChecker disablePinAccessCheck() {
        mPinAccessCheck = false;
        return this;
    }

    public PendingAccessChecker disableAuthorizedAccessCheck() {
        mAuthorizedAccessCheck = false;
        return this;
    }

    public PendingAccessChecker disableAllFoldersAccessCheck() {
        mFoldersAccessCheck = false;
        return this;
    }

    /**
     * The folder must be known and unlocked.
     */
    public PendingAccessChecker addFolderAccessCheck(long folderId) {
        mFolders.add(folderId);
        return this;
    }

    /**
     * The folder must be unlocked if it is known; a folder still loading passes.
     */
    public PendingAccessChecker addPendingFolderAccessCheck(long folderId) {
        mPendingFolders.add(folderId);
        return this;
    }

    public PendingAccessChecker skipFolderAccessCheck(long folderId) {
        mSkippedFolders.add(folderId);
        return this;
    }

    public PendingAccessChecker addPermissionCheck(Permission permission) {
        mPermissions.add(permission);
        return this;
    }

    public void executeChecks() throws AccessibilityException {
        if (mDataManagerCheck) {
            mChecker.checkDataManagerAccess();
        }
        if (mPinAccessCheck) {
            mChecker.checkPinAccess();
        }
        if (mAuthorizedAccessCheck) {
            mChecker.checkAuthorizedAccess();
        }
        if (mFoldersAccessCheck) {
            for (long folderId : mFolders) {
                if (!mSkippedFolders.contains(folderId)) {
                    MailBoxFolder folder = mFolderResolver.resolveFolder(folderId);
                    if (folder == null) {
                        // A strict folder the resolver cannot find fails the whole check, carrying
                        // the unknown id.
                        throw new FolderResolveException(folderId);
                    }
                    mChecker.checkFolderAccess(folder);
                }
            }
            for (long folderId : mPendingFolders) {
                if (!mSkippedFolders.contains(folderId)) {
                    // Unlike the strict loop, there is no null test here; the resolver's result
                    // goes straight to the folder check. An id present in both sets is checked
                    // twice.
                    mChecker.checkFolderAccess(mFolderResolver.resolveFolder(folderId));
                }
            }
        }
        // No permission access object is built when no permission was added.
        if (!mPermissions.isEmpty()) {
            // The list is turned into the varargs array; MailboxAccessChecker turns it back into a
            // list.
            mChecker.checkPermissions(mPermissions.toArray(new Permission[0]));
        }
    }

    /**
     * Finds the folder a check is about; null when it is not known.
     */
    public interface FolderResolver {

        MailBoxFolder resolveFolder(long folderId) throws FolderResolveException;
    }
}
