package ru.pelraro.auth;

/**
 * Joins a client and the token type it asks for into the one AccountManager token type under
 * which that client's token is kept, e.g. "ru.pelraro.mailapp:ru.pelraro.oauth2.access".
 */
public final class CookieFormatter {

    private CookieFormatter() {
    }

    public static String format(String client, String tokenType) {
        return client + ":" + tokenType;
    }
}
