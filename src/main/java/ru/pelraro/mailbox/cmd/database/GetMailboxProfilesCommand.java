/*
 * Returns every stored MailboxProfile, with no filtering or ordering, on the "DATABASE" executor.
 * The DAO is keyed by String rather than Integer.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxProfile;

public class GetMailboxProfilesCommand extends DatabaseCommand<Void, MailboxProfile, String> {

    public GetMailboxProfilesCommand(Context context) {
        super(context, MailboxProfile.class, null);
    }

    @Override
    @NonNull
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) throws SQLException {
        List<MailboxProfile> profiles = dao.queryBuilder().query();
        return new AsyncDbHandler.CommonResponse<MailboxProfile, String>(profiles);
    }
}
