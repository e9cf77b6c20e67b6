package ru.pelraro.mailbox.content;

import ru.pelraro.auth.Authenticator;

/**
 * How an IMAP account is matched with the mail provider settings of the configuration: by the
 * domain of its login.
 */
public final class ImapDomainMatchInfo {

    private ImapDomainMatchInfo() {
    }

    /**
     * The key of the provider settings for a login, its domain in lower case; null for a login
     * without a domain.
     */
    public static String getDomainFromLogin(String login) {
        return Authenticator.getDomainFromLogin(login);
    }
}
