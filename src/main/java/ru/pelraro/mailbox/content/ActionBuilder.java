/*
 * Declares a self-typed fluent builder. Every with/without method returns T, so calls chain on the
 * concrete builder type while it is configured with a profile, per-item access checks, a
 * permission and completion listeners. performChecks or doAction then uses that configuration, and
 * either may throw AccessibilityException.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.SingleCommandCallback;

public interface ActionBuilder<T extends ActionBuilder<?>> {

    T withCustomProfile(MailboxProfile profile);

    T withFolderAccessCheck(long itemId);

    T withPendingAccessCheck(long itemId);

    T withoutFolderResolveCheck(long itemId);

    T withoutAccessCheck(long itemId);

    T withoutPinAccessCheck();

    T withoutAllFoldersAccessCheck();

    T withoutAuthorizedAccessCheck();

    T withoutDataManagerCheck();

    T withAccessCallBack(AccessCallBackHolder accessCallBack);

    T withPermissionCheck(Permission permission);

    T withCompleteListener(final CommandCompleteListener commandCompleteListener);

    T withSingleCommandCompleteListener(SingleCommandCallback singleCommandCallback);

    void performChecks() throws AccessibilityException;

    T doAction(AccessAction action) throws AccessibilityException;

    /**
     * The work doAction runs; it may throw AccessibilityException itself.
     */
    public interface AccessAction {
        void run() throws AccessibilityException;
    }
}
