package ru.pelraro.mailbox.content;

/**
 * An action that runs only when its access checks pass; a check that fails throws.
 */
public interface AccessibilityAction {

    void access(AccessCallBackHolder holder) throws AccessibilityException;
}
