package ru.pelraro.mailbox.content;

/**
 * Thrown when an action may not run now: no signed-in account, a locked folder, a PIN to enter,
 * a permission not granted, or data not ready. The subclasses say which, so the caller's
 * error delegate can ask the user for what is missing.
 */
public class AccessibilityException extends Exception {

    private static final long serialVersionUID = -4402893517416355521L;

    public AccessibilityException() {
        super();
    }

    public AccessibilityException(String detailMessage) {
        super(detailMessage);
    }

    public AccessibilityException(Throwable throwable) {
        super(throwable);
    }

    public AccessibilityException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
