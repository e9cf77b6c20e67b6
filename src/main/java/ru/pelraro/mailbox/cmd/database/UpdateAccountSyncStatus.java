/*
 * Sets the settings-synced flag of a set of account profiles, picked by login, to one value, on
 * the executor named "DATABASE". request builds a single UPDATE whose where clause matches the
 * logins against the profile id column, and the response carries the number of rows changed.
 * Params holds the logins and the flag.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Records for the given accounts (by login) whether the server has their current push settings;
 * the count is the number of accounts changed.
 */
public class UpdateAccountSyncStatus extends DatabaseCommand<UpdateAccountSyncStatus.Params, MailboxProfile, String> {

    public UpdateAccountSyncStatus(Context context, Params params) {
        super(context, MailboxProfile.class, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) throws SQLException {
        UpdateBuilder<MailboxProfile, String> update = dao.updateBuilder();
        // The profile's id column holds the login, so the logins match rows directly; a login with
        // no stored profile changes nothing and adds nothing to the count.
        update.where().in(BaseColumns._ID, getParams().mLogins);
        update.updateColumnValue(MailboxProfile.COL_NAME_SETTINGS_SYNCED, getParams().mSynced);
        return new AsyncDbHandler.CommonResponse<MailboxProfile, String>(update.update());
    }

    public static class Params {
        private final Collection<String> mLogins;
        private final boolean mSynced;

        public Params(Collection<String> logins, boolean synced) {
            // The logins are copied into a new list, so later changes to the caller's collection
            // leave these params alone; equals then compares the lists in order, so the same
            // logins in another order count as different params.
            mLogins = new ArrayList<>(logins);
            mSynced = synced;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Params)) return false;
            Params that = (Params) o;
            return mSynced == that.mSynced && mLogins.equals(that.mLogins);
        }

        @Override
        public int hashCode() {
            return 31 * mLogins.hashCode() + (mSynced ? 1 : 0);
        }
    }
}
