/*
 * Loads the stored account profiles whose settings-synced column equals the flag given at
 * construction, on the executor named "DATABASE". The constructor hands the flag to the parent
 * command, and request reads it back through getParams for a plain equality query.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Loads the accounts whose push settings the server has, or has not, got.
 */
public class SelectAccountWithSyncedStatus extends DatabaseCommand<Boolean, MailboxProfile, String> {

    public SelectAccountWithSyncedStatus(Context context, boolean synced) {
        super(context, MailboxProfile.class, synced);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) throws SQLException {
        // queryForEq matches the column exactly, so true and false give two disjoint sets of
        // profiles; the response carries the whole list, which is empty when none match.
        return new AsyncDbHandler.CommonResponse<MailboxProfile, String>(
                dao.queryForEq(MailboxProfile.COL_NAME_SETTINGS_SYNCED, getParams()));
    }
}
