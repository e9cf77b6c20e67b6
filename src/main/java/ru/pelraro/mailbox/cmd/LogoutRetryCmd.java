/*
 * Removes an account through the manager returned by Authenticator.getManager, on the "IPC"
 * executor. The params carry the Context used to get that manager and the account name. The
 * account type is a fixed string, and the command's result is always null.
 */
package ru.pelraro.mailbox.cmd;

import android.accounts.Account;
import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.util.log.Log;

public class LogoutRetryCmd extends Command<LogoutRetryCmd.LogoutRetryParams, Void> {

    private static final Log LOG = Log.getLog(LogoutRetryCmd.class);

    public static class LogoutRetryParams {
        private final Context context;
        private final String accountName;

        public LogoutRetryParams(Context context, String accountName) {
            this.context = context;
            this.accountName = accountName;
        }

        public Context getContext() {
            return context;
        }

        public String getAccountName() {
            return accountName;
        }
    }

    public LogoutRetryCmd(LogoutRetryParams params) {
        super(params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        return commandContext.getSingleCommandExecutor("IPC");
    }

    @Override
    protected Object onExecute(CommandContext commandContext) {
        return removeAccount(commandContext);
    }

    protected Void removeAccount(CommandContext commandContext) {
        Account account = new Account(getParams().getAccountName(), "com.my.mail");
        // Null is passed for both trailing arguments and nothing from the call is read, so the
        // command does not report whether the removal succeeded.
        Authenticator.getManager(getParams().getContext()).removeAccount(account, null, null);
        return null;
    }
}
