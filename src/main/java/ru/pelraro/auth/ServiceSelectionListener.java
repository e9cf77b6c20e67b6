package ru.pelraro.auth;

/**
 * Told which mail service the user picked in the service chooser.
 */
public interface ServiceSelectionListener {

    void onServiceSelected(EmailServiceResources.MailServiceResources serviceResources, int position);
}
