package ru.pelraro.ui;

import ru.pelraro.fragments.mailbox.MailViewFragment;

/**
 * An activity that shows a mail: its fragments reach the mail's view through it, and its mail
 * views tell it how loading their mail goes.
 */
public interface ActivityScreenCallbacks {

    MailViewFragment getMailViewFragment();

    /**
     * Whether the mail with this id is the one the activity shows now.
     */
    boolean isCurrentMail(String mailMessageId);

    /**
     * The space a mail view leaves above its header.
     */
    int getHeaderTopMargin(boolean inActionBar);

    void onMailHeaderLoaded(String mailMessageId);

    void onMailContentLoaded(String mailMessageId);

    void onMailStateChanged(String mailMessageId);
}
