/*
 * Clears a folder on the server first and then in the local database. The constructor queues the
 * transport's clear command. After that command runs, onExecuteCommand copies its result into the
 * group's result and queues a database command only when that result is OK; the database command
 * deletes the folder's stored messages and thread representations and zeroes its counters. The
 * database step's own result never replaces the group's result, so a failed server call leaves the
 * stored mail untouched and is what the caller sees.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.cmd.server.BaseMailboxCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Empties a folder (the trash or the spam, say): the account's transport deletes its messages on
 * the server, and once it has, the stored messages and threads of the folder go too. The result
 * is that of the server command.
 */
public class RemoveFolderMailItems extends BaseMailboxCommand {

    private final long mFolderId;

    public RemoveFolderMailItems(Context context, MailboxContext mailboxContext, long folderId) {
        super(context, mailboxContext);
        mFolderId = folderId;
        addCommand(mailboxContext.getTransport().createClearFolderCommand(context, mailboxContext, folderId));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext context) {
        T result = super.onExecuteCommand(command, context);
        // The database step is excluded so that its count neither overwrites the server status nor
        // queues another copy of itself.
        if (!(command instanceof ClearFolderDbCmd)) {
            setResult(result);
            if (statusOK(result)) {
                addCommand(new ClearFolderDbCmd(getContext(), new AccountIdParams<>(mFolderId, getLogin())));
            }
        }
        return result;
    }

    /**
     * Deletes the stored messages and thread representations of an account's folder and zeroes
     * its counters; the count is the number of messages deleted.
     */
    private static class ClearFolderDbCmd extends DatabaseCommand<AccountIdParams<Long>, MailMessage, Integer> {

        ClearFolderDbCmd(Context context, AccountIdParams<Long> params) {
            super(context, MailMessage.class, params);
        }

        @NonNull
        @Override
        protected CommandExecutor selectCodeExecutor(CommandContext context) {
            return context.getSingleCommandExecutor("DATABASE");
        }

        @Override
        public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
            String account = getParams().getAccount();
            long folderId = getParams().getId();
            // Subquery of the account's thread ids. The representation delete below filters only
            // by folder and thread, so this subquery is what limits it to the account.
            QueryBuilder<MailThread, Integer> accountThreads = this.<MailThread, Integer>getDao(MailThread.class).queryBuilder()
                    .selectColumns(MailThread.COL_NAME_ID);
            accountThreads.where().eq(MailThread.COL_NAME_ACCOUNT, account);
            DeleteBuilder<MailThreadRepresentation, Integer> representations =
                    this.<MailThreadRepresentation, Integer>getDao(MailThreadRepresentation.class).deleteBuilder();
            representations.where().eq(MailThreadRepresentation.COL_NAME_FOLDER_ID, folderId)
                    .and().in(MailThreadRepresentation.COL_NAME_MAIL_THREAD, accountThreads);
            representations.delete();
            UpdateBuilder<MailBoxFolder, Integer> folder = this.<MailBoxFolder, Integer>getDao(MailBoxFolder.class).updateBuilder();
            // Counters are zeroed only on the folder row with this id and account. If no row
            // matches, the update changes nothing and raises no error.
            folder.where().eq(MailBoxFolder._ID, folderId).and().eq(MailBoxFolder.COL_NAME_ACCOUNT, account);
            folder.updateColumnValue(MailBoxFolder.COL_NAME_MESSAGES_COUNT, 0);
            folder.updateColumnValue(MailBoxFolder.COL_NAME_UNREAD_COUNT, 0);
            folder.updateColumnValue(MailBoxFolder.COL_NAME_THREADS_COUNT, 0L);
            folder.update();
            DeleteBuilder<MailMessage, Integer> messages = dao.deleteBuilder();
            messages.where().eq(MailMessage.COL_NAME_FOLDER, folderId).and().eq(MailMessage.COL_NAME_ACCOUNT, account);
            // The count returned is the number of message rows deleted, which is 0 for an already
            // empty folder; deleted representations and zeroed counters are not included in it.
            return new AsyncDbHandler.CommonResponse<MailMessage, Integer>(messages.delete());
        }
    }
}
