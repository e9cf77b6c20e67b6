package ru.pelraro.ui.writemail;

/**
 * A compose screen that starts from an existing message (reply, reply all, forward). Its
 * subclasses tell whether the message still has to be loaded whole before its headers can be
 * used for the recipients.
 */
public abstract class FilledMailActivity extends WriteActivity {

    public abstract boolean isCompleteMessageLoadingRequired();
}
