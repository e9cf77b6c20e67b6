package ru.pelraro.fragments;

import ru.pelraro.mailbox.content.Permission;

/**
 * Told by a recipient list what the user picked there: an address, or the row that asks for the
 * permission the list needs (reading the contacts).
 */
public interface RecipientSelectionListener {

    void onRecipientSelected(String email);

    void requestPermission(Permission permission);
}
