package ru.pelraro.mailapp;

import ru.pelraro.mailbox.content.AttachMoney;

/**
 * The screen of the money transfer form: what the form asks of it (see {@link UrlInterceptor}).
 */
public interface AttachMoneyView {

    /**
     * The transfer was set up; it is attached to the mail.
     */
    void onMoneyAttached(AttachMoney attachMoney);

    /**
     * The form reported a transfer that could not be read.
     */
    void onMoneyParsingFailed();

    void onClose();

    /**
     * A page the form links to is opened outside the form.
     */
    void openExternalUrl(String url);

    /**
     * The form asks for a phone number from the contacts.
     */
    void openContacts();
}
