package ru.pelraro.auth;

/**
 * Writes the mail session ("Mpop") cookie for a domain and its subdomains. Its text also serves
 * as the name of a token that belongs to a pair (an app and a scope), as the new API's token type.
 */
public final class CookieFormatter {

    private static final String SESSION_COOKIE = "Mpop";

    private CookieFormatter() {
    }

    public static String format(String value, String domain) {
        return SESSION_COOKIE + "=" + value + "; path=/; domain=." + domain;
    }
}
