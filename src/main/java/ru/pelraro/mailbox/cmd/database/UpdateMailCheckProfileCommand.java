/*
 * Writes the user's choice to deny personal data processing into the profile row of one login,
 * with a single ORMLite UPDATE. The constructor packs the login and the flag into Params, and
 * request runs on the DATABASE executor. request matches the row whose id column equals the login
 * and returns the number of rows updated.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Stores whether the user denied the processing of the account's personal data (the mail check);
 * the count is the number of accounts changed.
 */
public class UpdateMailCheckProfileCommand extends DatabaseCommand<UpdateMailCheckProfileCommand.Params, MailboxProfile, String> {

    public UpdateMailCheckProfileCommand(Context context, String login, boolean mailCheckDisabled) {
        super(context, MailboxProfile.class, new Params(login, mailCheckDisabled));
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) throws SQLException {
        UpdateBuilder<MailboxProfile, String> update = dao.updateBuilder();
        // The profile's id column is compared with the login, so an unknown login matches no row
        // and the returned count is 0.
        update.where().eq(BaseColumns._ID, getParams().mLogin);
        update.updateColumnValue(MailboxProfile.COL_NAME_DENY_PERSONAL_DATA_PROCESSING, getParams().mDisabled);
        return new AsyncDbHandler.CommonResponse<MailboxProfile, String>(update.update());
    }

    public static class Params {
        private final String mLogin;
        private final boolean mDisabled;

        Params(String login, boolean disabled) {
            mLogin = login;
            mDisabled = disabled;
        }

        /**
         * Two Params are equal when both the flag and the login match, and two null logins count
         * as equal; hashCode uses the same two fields, so equal Params hash alike.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Params)) return false;
            Params that = (Params) o;
            return mDisabled == that.mDisabled && (mLogin != null ? mLogin.equals(that.mLogin) : that.mLogin == null);
        }

        @Override
        public int hashCode() {
            return 31 * (mLogin != null ? mLogin.hashCode() : 0) + (mDisabled ? 1 : 0);
        }
    }
}
