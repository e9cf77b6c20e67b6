package ru.pelraro.mailbox.content;

import java.io.Serializable;

/**
 * The side of an access-checked action that hears how the check ended. A denied action is kept
 * by the host's access processor and run again once the user has given what was missing.
 */
public interface AccessCallBack extends Serializable {

    /**
     * What the action was refused for has been given (PIN entered, permission granted, folder
     * unlocked); a callback still attached to its host is then run again.
     */
    void onAccessed();

    /**
     * The checks failed and the action will not run.
     */
    void onAccessDenied();

    /**
     * The user dismissed what was asked of them (sign-in, PIN, permission).
     *
     * @return true when the callback handled it itself
     */
    boolean onCancelled();
}
