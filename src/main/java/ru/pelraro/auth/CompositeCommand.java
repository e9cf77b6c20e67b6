package ru.pelraro.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import ru.pelraro.auth.request.AuthPhoneToken;
import ru.pelraro.auth.request.OAuthRequest;
import ru.pelraro.auth.request.YahooAuthRequest;
import ru.pelraro.auth.request.YandexAuthRequest;
import ru.pelraro.mailapp.AddAccountRequest;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

/**
 * Applies a sign-in request that succeeded: the account it signed in is added to the
 * AccountManager (or kept, when it is there) with the tokens the server gave, and named in the
 * result bundle.
 */
public class CompositeCommand {

    private static final String TRANSPORT_HTTP = "HTTP";

    private final Authenticator.Type mOAuthType;

    public CompositeCommand() {
        this(Authenticator.Type.OAUTH);
    }

    /**
     * @param oAuthType the kind of account a plain OAuth code signs in (Gmail's OAUTH, or Outlook's,
     *                  whose sign-in runs through the same strategy)
     */
    public CompositeCommand(Authenticator.Type oAuthType) {
        mOAuthType = oAuthType;
    }

    /**
     * Signed in by a checked phone: an SMS account.
     */
    public void handle(Command<?, ?> command, Bundle result) {
        Object status = command.getResult();
        if (!(status instanceof CommandStatus.OK)) {
            return;
        }
        Object data = ((CommandStatus.OK<?>) status).getData();
        if (data instanceof AuthPhoneToken.Tokens && command instanceof AuthPhoneToken) {
            AuthPhoneToken.Tokens tokens = (AuthPhoneToken.Tokens) data;
            addAccount(((AuthPhoneToken) command).getContext(), tokens, Authenticator.Type.SMS);
            result.putString(AccountManager.KEY_ACCOUNT_NAME, tokens.getLogin());
        } else if (data instanceof AuthPhoneToken.Tokens && command instanceof OAuthRequest) {
            // Signed in by an outside provider's OAuth code: an account of that provider's kind.
            AuthPhoneToken.Tokens tokens = (AuthPhoneToken.Tokens) data;
            Authenticator.Type type = command instanceof YandexAuthRequest ? Authenticator.Type.YANDEX_OAUTH
                    : command instanceof YahooAuthRequest ? Authenticator.Type.YAHOO_OAUTH : mOAuthType;
            addAccount(((OAuthRequest) command).getContext(), tokens, type);
            result.putString(AccountManager.KEY_ACCOUNT_NAME, tokens.getLogin());
        }
    }

    /**
     * The session ("Mpop") token serves the legacy and token APIs, the access token the new API
     * ({@link CookieFormatter}).
     */
    private static void addAccount(Context context, AuthPhoneToken.Tokens tokens, Authenticator.Type type) {
        AccountStore store = Authenticator.getAccountStore(context);
        Account account = new Account(tokens.getLogin(), Authenticator.ACCOUNT_TYPE);
        new AddAccountRequest(store, account, null)
                .putUserData("type", type.toString())
                .putUserData("transport_type", TRANSPORT_HTTP)
                .execute();
        store.setUserData(account, "type", type.toString());
        store.setAuthToken(account, AccountStore.DEFAULT_TOKEN_TYPE, tokens.getMpopToken());
        store.setAuthToken(account, "ru.pelraro.mpop.token", tokens.getMpopToken());
        store.setAuthToken(account, CookieFormatter.format("ru.pelraro.mailapp", "ru.pelraro.oauth2.access"),
                tokens.getAccessToken());
        store.setAuthToken(account, "ru.pelraro.oauth2.refresh", tokens.getRefreshToken());
    }
}
