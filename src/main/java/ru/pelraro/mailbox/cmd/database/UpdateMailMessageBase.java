/*
 * Runs the shared flow for commands that change mail messages on the DATABASE single executor. A
 * subclass computes the message changes in buildUpdateResult. request then passes those changes,
 * with the current profile's login, to the inherited thread, account and folder update steps, and
 * returns them with the undo info. An SQLException from any step is printed and returned inside
 * the response.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.MessageChanges;
import ru.pelraro.mailbox.cmd.server.BaseParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;

public abstract class UpdateMailMessageBase<P extends BaseParams> extends BaseThreadsAndMailsDbCmd<P, MailMessage, Integer> {

    protected UpdateMailMessageBase(Context context, P params) {
        super(context, MailMessage.class, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) {
        AsyncDbHandler.CommonResponse<MailMessage, Integer> response;
        try {
            MessageChanges result = buildUpdateResult(dao);
            String currentAccount = getParams().getMailboxContext().getProfile().getLogin();
            updateThreads(result, currentAccount);
            updateAccount(currentAccount);
            updateFolders(result, currentAccount);
            response = new AsyncDbHandler.CommonResponse<>(result, getUndoInfo());
        } catch (SQLException e) {
            e.printStackTrace();
            response = new AsyncDbHandler.CommonResponse<>(e);
        }
        return response;
    }

    /**
     * Performs the subclass's row changes and returns what changed; it runs first because the
     * later steps consume its result.
     */
    protected abstract MessageChanges buildUpdateResult(Dao<MailMessage, Integer> dao) throws SQLException;
}
