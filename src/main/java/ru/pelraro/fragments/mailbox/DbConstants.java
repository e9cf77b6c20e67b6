package ru.pelraro.fragments.mailbox;

/**
 * Edit mode of the messages of one thread: the toolbar actions act on the selected mails.
 */
class DbConstants extends MailsEditModeController {

    DbConstants(MailsAbstractFragment fragment) {
        super(fragment);
    }
}
