package ru.pelraro.ui;

import ru.pelraro.fragments.mailbox.MailViewFragment;

/**
 * An activity that shows a mail: its fragments reach the mail's view through it.
 */
public interface ActivityScreenCallbacks {

    MailViewFragment getMailViewFragment();
}
