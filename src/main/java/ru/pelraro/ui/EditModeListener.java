package ru.pelraro.ui;

/**
 * An activity told when the mail list enters or leaves edit (selection) mode.
 */
public interface EditModeListener {

    void onEditModeChanged(boolean enabled);
}
