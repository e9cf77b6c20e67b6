package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.pushfilters.PushFilterActionEntity;

/**
 * Loads the accounts whose push settings must be sent again: every account while push filter
 * changes wait to be sent (the filters are shared), otherwise those the server has not got the
 * settings of.
 */
public class GetProfileIfActionsUnsyncedCommand extends DatabaseCommand<Void, MailboxProfile, String> {

    public GetProfileIfActionsUnsyncedCommand(Context context) {
        super(context, MailboxProfile.class, null);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) throws SQLException {
        boolean actionsPending = getDao(PushFilterActionEntity.class).countOf() > 0;
        return new AsyncDbHandler.CommonResponse<MailboxProfile, String>(actionsPending
                ? dao.queryForAll()
                : dao.queryForEq(MailboxProfile.COL_NAME_SETTINGS_SYNCED, false));
    }
}
