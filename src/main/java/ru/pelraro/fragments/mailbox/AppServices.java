package ru.pelraro.fragments.mailbox;

/**
 * The thread-wide actions of the thread screen (its header and popup menu): they act on the
 * whole thread, as the thread list's edit mode does.
 */
class AppServices extends ThreadsEditModeController {

    AppServices(MailsAbstractFragment fragment) {
        super(fragment);
    }
}
