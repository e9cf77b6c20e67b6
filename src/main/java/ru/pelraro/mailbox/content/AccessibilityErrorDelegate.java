package ru.pelraro.mailbox.content;

import java.util.List;

/**
 * Hears why an access-checked action was refused, so the user can be asked for what is missing.
 * The callback is the refused action's, for running it again afterwards.
 */
public interface AccessibilityErrorDelegate {

    void onAuthAccessDenied(AccessCallBack callBack, MailboxProfile profile);

    void onFolderAccessDenied(AccessCallBack callBack, MailBoxFolder folder);

    void onPinAccessDenied(AccessCallBack callBack);

    void onPermissionDenied(AccessCallBack callBack, List<Permission> permissions);

    void onDataManagerNotReady(AccessCallBack callBack, DataManager dataManager);

    void onActivityNotResumed(AccessCallBack callBack);

    void onCannotResolveFolder(AccessCallBack callBack, long folderId);

    void onAccessibilityException(AccessCallBack callBack);
}
