package ru.pelraro.auth;

/**
 * The login and account type an authentication is run for. {@code account} is the name the
 * resulting account is stored under, which is the login.
 */
public class AuthParams {

    public final String login;
    public final String accountType;
    public final String account;

    public AuthParams(String login, String accountType) {
        this.login = login;
        this.accountType = accountType;
        this.account = login;
    }
}
