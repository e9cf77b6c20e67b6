package ru.pelraro.ui;

/**
 * A screen part that handles the back key itself first (closes its dialogs, leaves edit mode).
 */
public interface BackPressedCallback {

    /**
     * @return true when something was closed, so back goes no further
     */
    boolean removeDialogs();
}
