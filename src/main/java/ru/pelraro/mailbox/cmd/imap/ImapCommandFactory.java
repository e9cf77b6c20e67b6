/*
 * Supplies the IMAP protocol's API factory, where only authentication is supported.
 * createAuthCommand builds an AuthTokenCommand for the login with a client id chosen by the
 * account's authenticator type. Every other factory method throws a RuntimeException, so callers
 * must not ask this factory for response delegates, response processors, session setters or host
 * providers.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.accounts.Account;
import android.content.Context;

import ru.pelraro.AccountManagerProvider;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.CookieFormatter;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.AuthTokenCommand;
import ru.pelraro.mailbox.cmd.server.CommandCallback;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.NetworkResponseProcessor;
import ru.pelraro.mailbox.cmd.server.ProtocolAnnotation;

public class ImapCommandFactory
        implements ProtocolAnnotation.ApiFactory {

    @Override
    public Command<?, CommandStatus<?>> createAuthCommand(Context context, String login) {
        // The Account is built only to look up its authenticator type from the account manager,
        // under the fixed type string "com.my.mail".
        final Account account = new Account(login, "com.my.mail");
        // The client id depends on the authenticator type of the account: DEFAULT accounts use
        // "ru.pelraro", all others use "ru.pelraro.oauth2.direct_access".
        String clientId = CookieFormatter.format("ru.pelraro.mailapp", AccountManagerProvider.get(context).getAuthenticatorType(account) == Authenticator.Type.DEFAULT ? "ru.pelraro" : "ru.pelraro.oauth2.direct_access");
        return new AuthTokenCommand(context, new AuthTokenCommand.Params(login, clientId));
    }

    @Override
    public NetworkCommand.ResponseDelegate createResponseDelegate(NetworkCommand command) {
        // IMAP commands do not go through the network response pipeline, so this and the following
        // factory methods fail immediately when called.
        throw new RuntimeException("Not supported");
    }

    @Override
    public NetworkResponseProcessor createResponseProcessor(NetworkCommand.Response response, NetworkCommand.ResponseDelegate delegate) {
        throw new RuntimeException("Not supported");
    }

    @Override
    public ProtocolAnnotation.SessionSetter createSessionSetter(NetworkCommand command) {
        throw new RuntimeException("Not supported");

    }

    @Override
    public CommandCallback createHostProvider(Context context) {
        throw new RuntimeException("Not supported");
    }
}
