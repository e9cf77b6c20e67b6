package ru.pelraro.fragments.mailbox;

/**
 * Told, on the main thread, when the page shown in a mail stopped a form from being submitted.
 */
public interface SubmitHandlerListener {

    void onFormSubmitPrevented();
}
