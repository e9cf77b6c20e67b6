package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.cmd.CommandCompleteListener;

/**
 * Combines CommandCompleteListener, AccessCallBack, AccessibilityAction,
 * AccessibilityErrorDelegate and Detachable<T> into one type, with no members of its own.
 */
public interface AccessEvent<T> extends
        CommandCompleteListener,
        AccessCallBack,
        AccessibilityAction,
        AccessibilityErrorDelegate,
        Detachable<T> {
}
