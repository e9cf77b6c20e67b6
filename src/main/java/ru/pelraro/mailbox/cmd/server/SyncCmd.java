/*
 * Turns one sync request into calls to the platform's ContentResolver. onExecute gets the target
 * accounts from accounts() and, for each one, either registers a periodic sync or requests a
 * one-off sync of the params' authority with its extras. SyncParams carries the account (null
 * means all accounts of ACCOUNT_TYPE), the authority, the extras bundle and the periodic settings.
 * The command reports OK with the authority whatever the number of accounts, and it runs on the
 * executor the command context keeps under the name SYNC.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;

/**
 * Asks the system to run a sync of an account's content authority (mail content, offline changes,
 * contacts) with the given extras, or, when periodic, to run it every given number of seconds.
 * With no account it applies to every account of the app.
 */
public class SyncCmd extends Command<SyncCmd.SyncParams, CommandStatus<?>> {

    /**
     * Type that accounts() uses to look up every account when the params name none.
     */
    static final String ACCOUNT_TYPE = "com.my.mail";

    private final Context mContext;

    public SyncCmd(Context context, SyncParams params) {
        super(params);
        mContext = context;
    }

    @Override
    protected CommandStatus<?> onExecute(CommandContext commandContext) {
        // With a null account this loops over every account of ACCOUNT_TYPE; if there are none,
        // nothing is scheduled and the status is still OK.
        for (Account account : accounts(mContext, getParams().mAccount)) {
            if (getParams().mPeriodic) {
                // The period is in seconds, as addPeriodicSync expects (for example 3600 for
                // hourly), and it is passed on unchanged.
                ContentResolver.addPeriodicSync(account, getParams().mAuthority, getParams().mExtras, getParams().mPeriodSeconds);
            } else {
                ContentResolver.requestSync(account, getParams().mAuthority, getParams().mExtras);
            }
        }
        return new CommandStatus.OK<>(getParams().mAuthority);
    }

    /**
     * The given account, or all the app's accounts when none is given.
     */
    static List<Account> accounts(Context context, Account account) {
        // A given account becomes an immutable one-element list; otherwise the possibly empty
        // array from getAccountsByType is wrapped as a fixed-size list.
        return account != null ? Collections.singletonList(account)
                : Arrays.asList(AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE));
    }

    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        return commandContext.getSingleCommandExecutor("SYNC");
    }

    public static class SyncParams {

        private final Account mAccount;
        private final String mAuthority;
        private final Bundle mExtras;
        private final long mPeriodSeconds;
        private final boolean mPeriodic;

        public SyncParams(Account account, String authority, Bundle extras) {
            // The three-argument form is a one-off request: with period 0 and periodic false,
            // onExecute takes the requestSync branch.
            this(account, authority, extras, 0, false);
        }

        public SyncParams(Account account, String authority, Bundle extras, long periodSeconds, boolean periodic) {
            mAccount = account;
            mAuthority = authority;
            mExtras = extras;
            mPeriodSeconds = periodSeconds;
            mPeriodic = periodic;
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
            // Equality covers the account (null-safe), the authority and the periodic settings;
            // the extras bundle is not compared, so params that differ only in extras are equal.
            return Objects.equals(mAccount, that.mAccount) && mAuthority.equals(that.mAuthority)
                    && mPeriodic == that.mPeriodic && mPeriodSeconds == that.mPeriodSeconds;
        }

        @Override
        public int hashCode() {
            // Hashes only the account and the authority, both of which equals compares, so equal
            // params always hash alike.
            return 31 * Objects.hashCode(mAccount) + mAuthority.hashCode();
        }
    }
}
