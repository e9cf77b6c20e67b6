package ru.pelraro.ui;

import android.app.Activity;

import ru.pelraro.fragments.mailbox.MailViewFragment;

/**
 * The activity of a mail list: the list tells it when a mail was loaded and asks it about the
 * list it shows.
 */
public interface MailViewCallbacks {

    void onMessageLoaded(MailViewFragment.GetMessageEvent event);

    boolean hasAttachments();

    int getMessageCount();

    /**
     * Home pressed outside edit mode: leaves the screen as back does.
     */
    default void onUpPressed() {
        ((Activity) this).onBackPressed();
    }
}
