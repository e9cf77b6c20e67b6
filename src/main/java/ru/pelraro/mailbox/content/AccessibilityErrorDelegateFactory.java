package ru.pelraro.mailbox.content;

/**
 * Gives the error delegate of the moment; a fragment hands out its current activity.
 */
public interface AccessibilityErrorDelegateFactory {

    AccessibilityErrorDelegate createDelegate();
}
