package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Deletes every stored account with a plain statement, for when the accounts table can no longer
 * be read into profiles. The count is the number of rows deleted.
 */
public class DeleteAllProfilesRaw extends DatabaseCommand<Void, MailboxProfile, String> {

    public DeleteAllProfilesRaw(Context context) {
        super(context, MailboxProfile.class, null);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) throws SQLException {
        return new AsyncDbHandler.CommonResponse<>(dao.executeRaw("DELETE FROM `" + MailboxProfile.TABLE_NAME + "`"));
    }
}
