package ru.pelraro.ui;

/**
 * A page or fragment that gets the back press before its activity does.
 */
public interface BackPressedHandler {

    /**
     * @return true when the back press was consumed, so the activity does not handle it
     */
    boolean onBackPressed();
}
