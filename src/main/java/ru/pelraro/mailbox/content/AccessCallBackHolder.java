/*
 * Routes an access failure to the delegate method that matches its exception type, passing along
 * the held callback so the delegate can run the action again later, and then tells the callback it
 * was refused. Each on… method simply forwards to the delegate and does nothing when there is no
 * delegate. The holder is immutable once built.
 */
package ru.pelraro.mailbox.content;

import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.content.impl.FolderResolveException;
import ru.pelraro.mailbox.content.impl.MailboxAccessChecker;

/**
 * Pairs an action's callback with the delegate that hears its refusals. Either may be null: a
 * refusal then goes nowhere.
 */
public class AccessCallBackHolder {

    @Nullable
    private final AccessibilityErrorDelegate mErrorDelegate;
    @Nullable
    private final AccessCallBack mCallBack;

    public AccessCallBackHolder(@Nullable AccessibilityErrorDelegate errorDelegate, @Nullable AccessCallBack callBack) {
        mErrorDelegate = errorDelegate;
        mCallBack = callBack;
    }

    @Nullable
    public AccessCallBack getCallBack() {
        return mCallBack;
    }

    @Nullable
    public AccessibilityErrorDelegate getErrorDelegate() {
        return mErrorDelegate;
    }

    /**
     * Tells the delegate why the check failed, then tells the callback it was refused.
     */
    public void onAccessDenied(AccessibilityException e, DataManager dataManager) {
        // Exactly one delegate method is called per failure. Any AccessibilityException type not
        // listed in this chain, including the base class itself, falls through to
        // onAccessibilityException.
        if (e instanceof AuthAccess.AuthAccessException) {
            onAuthAccessDenied(((AuthAccess.AuthAccessException) e).getProfile());
        } else if (e instanceof FolderAccess.FolderAccessException) {
            onFolderAccessDenied(((FolderAccess.FolderAccessException) e).getInaccessibleFolder());
        } else if (e instanceof FolderResolveException) {
            onCannotResolveFolder(((FolderResolveException) e).getFolderId());
        } else if (e instanceof PinAccess.PinAccessException) {
            onPinAccessDenied();
        } else if (e instanceof PermissionAccess.PermissionException) {
            onPermissionDenied(((PermissionAccess.PermissionException) e).getDeniedPermissions());
        } else if (e instanceof MailboxAccessChecker.DataManagerNotReadyException) {
            // The dataManager argument is used only in this branch, where it is handed on for the
            // delegate.
            onDataManagerNotReady(dataManager);
        } else if (e instanceof ActivityAccess.ActivityNotResumedException) {
            onActivityNotResumed();
        } else {
            onAccessibilityException();
        }
        // The callback hears of the refusal after the delegate and also when there is no delegate
        // at all.
        if (mCallBack != null) {
            mCallBack.onAccessDenied();
        }
    }

    /**
     * Calling this or any sibling method directly reaches only the delegate; the callback's
     * onAccessDenied is called only from onAccessDenied above.
     */
    public void onAuthAccessDenied(MailboxProfile profile) {
        if (mErrorDelegate != null) {
            // The callback passed on may be null, so delegates must accept a null callback.
            mErrorDelegate.onAuthAccessDenied(mCallBack, profile);
        }
    }

    public void onFolderAccessDenied(MailBoxFolder folder) {
        if (mErrorDelegate != null) {
            mErrorDelegate.onFolderAccessDenied(mCallBack, folder);
        }
    }

    public void onCannotResolveFolder(long folderId) {
        if (mErrorDelegate != null) {
            mErrorDelegate.onCannotResolveFolder(mCallBack, folderId);
        }
    }

    public void onPinAccessDenied() {
        if (mErrorDelegate != null) {
            mErrorDelegate.onPinAccessDenied(mCallBack);
        }
    }

    public void onPermissionDenied(List<Permission> permissions) {
        if (mErrorDelegate != null) {
            mErrorDelegate.onPermissionDenied(mCallBack, permissions);
        }
    }

    public void onDataManagerNotReady(DataManager dataManager) {
        if (mErrorDelegate != null) {
            mErrorDelegate.onDataManagerNotReady(mCallBack, dataManager);
        }
    }

    public void onActivityNotResumed() {
        if (mErrorDelegate != null) {
            mErrorDelegate.onActivityNotResumed(mCallBack);
        }
    }

    public void onAccessibilityException() {
        if (mErrorDelegate != null) {
            mErrorDelegate.onAccessibilityException(mCallBack);
        }
    }

    @Override
    public String toString() {
        // Both members are printed through their own toString, and a null member appears as
        // "null".
        return "AccessCallBackHolder{delegate=" + mErrorDelegate + ", callBack=" + mCallBack + '}';
    }
}
