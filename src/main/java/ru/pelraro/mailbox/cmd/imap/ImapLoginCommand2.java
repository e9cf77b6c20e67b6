/*
 * Builds IMAP and SMTP credentials for a login from the account manager and the provider's
 * endpoint lists. It opens no connection itself. performLogin first decides whether the account is
 * OAuth, then gets the password, then picks an SSL endpoint for each protocol and checks its auth
 * mechanism against that decision. Any AuthException along the way becomes NO_AUTH: an unsupported
 * account type, a missing password or a mechanism that does not match. The command runs on the
 * single executor named "IPC".
 */
package ru.pelraro.mailbox.cmd.imap;

import android.accounts.Account;
import android.support.annotation.NonNull;

import java.util.Iterator;
import java.util.List;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.server.AuthFailureInfo;
import ru.pelraro.mailbox.cmd.server.CommandApiFactories;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.ProtocolAnnotation;

@ProtocolAnnotation(name = "IMAP", factory = CommandApiFactories.ApiInterfaceFactory.class)
class ImapLoginCommand2 extends Command<String, CommandStatus<ImapCredentials>> {

    /**
     * Supplies the account type and token, and is asked to register an account whose token is
     * missing.
     */
    private final ImapAccountManager authSource;
    private final ProviderEndpoints settings;

    public ImapLoginCommand2(String login, ImapAccountManager authSource, ProviderEndpoints settings) {
        super(login);
        this.authSource = authSource;
        this.settings = settings;
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("IPC");
    }

    @Override
    protected CommandStatus<ImapCredentials> onExecute(CommandContext context) {
        return performLogin(context);
    }

    protected CommandStatus<ImapCredentials> performLogin(CommandContext context) {
        CommandStatus<ImapCredentials> result;
        try {
            Account account = buildAccount();
            // Decided first, because both the password lookup and the endpoint checks depend on
            // it.
            boolean isOAuth = isOAuthAccount(account);
            // The builder arguments are evaluated in order. A missing password therefore throws
            // before any endpoint is examined, and an IMAP mismatch throws before SMTP is looked
            // at.
            result = new CommandStatus.OK<>(ImapCredentials.builder()
                    .login(getParams())
                    .password(getAccountPassword(account, isOAuth))
                    .imapEndpoint(selectSslEndpoint(settings.getImapEndpoints(), isOAuth))
                    .smtpEndpoint(selectSslEndpoint(settings.getSmtpEndpoints(), isOAuth))
                    .build());
        } catch (AuthException e) {
            // The failure info holds the login and the server annotation. The exception's message
            // is dropped.
            result = new CommandStatus.NO_AUTH<>(new AuthFailureInfo(getParams(), ImapCommand.getServerAnnotation(), null));
        }
        return result;
    }

    /**
     * PLAIN and ATOKEN are allowed only for non-OAuth accounts, and XOAUTH2 only for OAuth
     * accounts.
     */
    private void checkAuthMechanism(Endpoint.AuthMechanism authMechanism, boolean isOAuth) throws AuthException {
        switch (authMechanism) {
            case PLAIN:
            case ATOKEN:
                if (isOAuth)
                    throw new AuthException("authMechanism is " + authMechanism + " but should use XOAUTH2");
                break;
            case XOAUTH2:
                if (!isOAuth)
                    throw new AuthException("authMechanism is " + authMechanism + " but should use PLAIN or ATOKEN");
                break;
            default:
                // An Authenticator mechanism added later without a case here makes every login
                // through such an endpoint fail.
                throw new AuthException("unknown authMechanism " + authMechanism + ", need to add appropriate case");
        }
    }

    // Falls back to the first endpoint when none uses SSL
    private Endpoint selectSslEndpoint(List<Endpoint> endpoints, boolean isOAuth) throws AuthException {
        Iterator<Endpoint> iterator = endpoints.iterator();
        while (iterator.hasNext()) {
            Endpoint ep = iterator.next();
            if (ep.getAuth() == Endpoint.Auth.SSL) {
                checkAuthMechanism(ep.getAuthMechanism(), isOAuth);
                return ep;
            }
        }
        // Only the first SSL endpoint found is checked. The fallback is returned unchecked, and an
        // empty list throws IndexOutOfBoundsException. Example: for [non-SSL, SSL with XOAUTH2]
        // and a plain account, the SSL entry is chosen and fails the check, giving NO_AUTH.
        return endpoints.get(0);
    }

    private String getAccountPassword(Account account, boolean isOAuth) throws AuthException {
        String password = authSource.getAccountToken(account, isOAuth);
        if (password == null) {
            // The account is registered before failing so the manager can hold a password for a
            // later attempt.
            authSource.registerAccount(account);
            throw new AuthException("Password not found for " + getParams());
        }
        return password;
    }

    private boolean isOAuthAccount(Account account) throws AuthException {
        Authenticator.Type type = authSource.getAccountType(account);
        // A null type throws NullPointerException from the switch, which the AuthException handler
        // does not catch.
        switch (type) {
            case DEFAULT:
                return false;
            case OAUTH:
            case YAHOO_OAUTH:
            case OUTLOOK_OAUTH:
                return true;
            default:
                throw new AuthException("Account type " + type + " not supported for IMAP login");
        }
    }

    @NonNull
    private Account buildAccount() {
        // The login itself is the account name, paired with a fixed account type string.
        return new Account(getParams(), "com.my.mail");
    }

    /**
     * Carries the reason inside this command only. performLogin converts every instance to
     * NO_AUTH.
     */
    static class AuthException extends Exception {

        private static final long serialVersionUID = 7593781105084748308L;

        public AuthException(String detailMessage) {
            super(detailMessage);
        }

        public AuthException(Throwable throwable) {
            super(throwable);
        }
    }
}
