package ru.pelraro.mailbox.content;

import javax.annotation.Nullable;

/**
 * One access rule. A rule may rest on a parent rule, which is checked first.
 */
public abstract class ContextualAccess {

    private final ContextualAccess mParent;

    protected ContextualAccess(@Nullable ContextualAccess parent) {
        mParent = parent;
    }

    /**
     * Checks the parent rule; subclasses check their own rule after calling this.
     */
    public void checkAccess() throws AccessibilityException {
        if (mParent != null) {
            mParent.checkAccess();
        }
    }
}
