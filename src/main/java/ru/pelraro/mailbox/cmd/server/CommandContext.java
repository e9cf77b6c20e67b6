/*
 * Resolves a login to a token of one type through Android's AccountManager, with no network
 * request of its own. The lookup blocks until the authenticator answers, so it runs on the single
 * NETWORK executor and never on the main thread. Its status is OK carrying the token, or NO_AUTH
 * with no data.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;

/**
 * Gets an account's token of one type from the AccountManager: OK(token), or NO_AUTH when the
 * account has none.
 */
public class CommandContext extends Command<CommandContext.Params, CommandStatus<?>> {

    private static final String ACCOUNT_TYPE = "com.my.mail";

    private final Context mContext;

    public CommandContext(Context context, Params params) {
        super(params);
        mContext = context;
    }

    @Override
    protected CommandStatus<?> onExecute(ru.pelraro.mailbox.cmd.CommandContext commandContext) {
        // The account is found by login and this fixed type, so only accounts stored under that
        // type can yield a token.
        Account account = new Account(getParams().mLogin, ACCOUNT_TYPE);
        try {
            // With notifyAuthFailure true, a token that needs the user's input comes back null
            // rather than blocking on a prompt.
            String token = AccountManager.get(mContext).blockingGetAuthToken(account, getParams().mTokenType, true);
            // A null or empty token counts as no authorization.
            return TextUtils.isEmpty(token) ? new CommandStatus.NO_AUTH<Object>() : new CommandStatus.OK<String>(token);
        } catch (OperationCanceledException | IOException | AuthenticatorException e) {
            // Cancellation, I/O failures and authenticator errors all end as NO_AUTH, so callers
            // see no difference between them.
            return new CommandStatus.NO_AUTH<Object>();
        }
    }

    @Override
    protected CommandExecutor selectCodeExecutor(ru.pelraro.mailbox.cmd.CommandContext commandContext) {
        return commandContext.getSingleCommandExecutor("NETWORK");
    }

    public static class Params {

        private final String mLogin;
        private final String mTokenType;

        public Params(String login, String tokenType) {
            mLogin = login;
            mTokenType = tokenType;
        }
    }
}
