/*
 * Clears an account's stored mail and then removes its profile row, keyed by the profile's login.
 * The mail is cleared by calling another command's request directly on this thread, rather than
 * through an executor.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Deletes a stored account (the params) with its stored mail. The count is the number of account
 * rows deleted.
 */
public class DeleteProfileCommand extends DatabaseCommand<MailboxProfile, MailboxProfile, String> {

    public DeleteProfileCommand(Context context, MailboxProfile profile) {
        super(context, MailboxProfile.class, profile);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) throws SQLException {
        String login = getParams().getLogin();
        // The other command is given the MailMessage DAO obtained here, and its response is
        // discarded.
        new ClearMailContentCmd(getContext(), login).request(getDao(MailMessage.class));
        // The login is the profile's primary key, so at most one row goes. The count is 0 when the
        // profile was already gone.
        return new AsyncDbHandler.CommonResponse<MailboxProfile, String>(dao.deleteById(login));
    }
}
