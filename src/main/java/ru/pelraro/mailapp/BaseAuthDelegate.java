package ru.pelraro.mailapp;

import ru.pelraro.auth.Authenticator;

/**
 * What the sign-in of an account depends on that is decided from its login alone.
 */
public abstract class BaseAuthDelegate {

    /**
     * True for an address whose mail service signs in through the provider's OAuth page (Google,
     * Outlook, Yahoo, Yandex) rather than with a password the app checks; false for a login
     * without a domain.
     */
    public static boolean isOAuthDomain(String login) {
        String domain = Authenticator.getDomainFromLogin(login);
        if (domain == null) {
            return false;
        }
        switch (Authenticator.Type.getTypeByDomain(domain)) {
            case OAUTH:
            case OUTLOOK_OAUTH:
            case YAHOO_OAUTH:
            case YANDEX_OAUTH:
                return true;
            default:
                return false;
        }
    }
}
