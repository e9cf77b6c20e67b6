package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.text.TextUtils;

import java.net.URLConnection;

/**
 * Session of a mail command from the account's token in the AccountManager (account type
 * com.my.mail, token type of the command's API type). Subclasses put it in the URL or on the
 * connection; an account with no token gives BadSessionException before anything is sent.
 */
public abstract class AuthCommand implements ProtocolAnnotation.SessionSetter {

    private static final String ACCOUNT_TYPE = "com.my.mail";
    private static final String SESSION_COOKIE = "Mpop";

    private final CommandDelegateBase<?, ?> mCommand;

    public AuthCommand(CommandDelegateBase<?, ?> command) {
        mCommand = command;
    }

    /**
     * @return the account's token of the command's token type, or null
     */
    protected String getAuthToken() {
        String login = mCommand.getLogin();
        if (TextUtils.isEmpty(login)) {
            return null;
        }
        return AccountManager.get(mCommand.getContext()).peekAuthToken(new Account(login, ACCOUNT_TYPE), mCommand.getTokenType());
    }

    protected void onTokenAvailable(String token) {
        mCommand.setAuthToken(token);
    }

    protected AuthFailureInfo getSession() {
        return mCommand.getNoAuthInfo();
    }

    protected String getCookie() throws NetworkCommand.BadSessionException {
        String cookie = getAuthToken();
        if (TextUtils.isEmpty(cookie)) {
            throw new NetworkCommand.BadSessionException("session cookie empty", getSession());
        }
        return cookie;
    }

    protected String getAuthParam() {
        return SESSION_COOKIE;
    }

    protected void addCookie(URLConnection connection, String cookie, String name) {
        connection.addRequestProperty("Cookie", name + "=" + cookie);
    }

    protected void saveCookie(String cookie) {
        onTokenAvailable(cookie);
    }

    protected void addAuthHeaders(URLConnection connection) {
        connection.setRequestProperty("Authorization", "Bearer " + mCommand.getAuthToken());
    }
}
