package ru.pelraro.ui;

import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * The activity that switches the shown account when the user picks one in the folders panel.
 */
public interface ActivityCallbacks {

    void onAccountSelected(MailboxProfile profile);
}
