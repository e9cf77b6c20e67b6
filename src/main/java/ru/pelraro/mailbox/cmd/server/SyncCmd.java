package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;

/**
 * Asks the system to run a sync of an account's content authority (mail content, offline changes,
 * contacts) with the given extras.
 */
public class SyncCmd extends Command<SyncCmd.SyncParams, CommandStatus<?>> {

    public SyncCmd(Context context, SyncParams params) {
        super(params);
    }

    @Override
    protected CommandStatus<?> onExecute(CommandContext commandContext) {
        ContentResolver.requestSync(getParams().mAccount, getParams().mAuthority, getParams().mExtras);
        return new CommandStatus.OK<>(getParams().mAuthority);
    }

    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        return commandContext.getSingleCommandExecutor("SYNC");
    }

    public static class SyncParams {

        private final Account mAccount;
        private final String mAuthority;
        private final Bundle mExtras;

        public SyncParams(Account account, String authority, Bundle extras) {
            mAccount = account;
            mAuthority = authority;
            mExtras = extras;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof SyncParams)) {
                return false;
            }
            SyncParams that = (SyncParams) o;
            return mAccount.equals(that.mAccount) && mAuthority.equals(that.mAuthority);
        }

        @Override
        public int hashCode() {
            return 31 * mAccount.hashCode() + mAuthority.hashCode();
        }
    }
}
