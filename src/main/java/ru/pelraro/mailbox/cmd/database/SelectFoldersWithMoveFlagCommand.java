package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Loads the folders of an account that messages were moved into locally, that is the folders
 * holding messages whose move to them the server has not got yet. Messages removed for good (moved
 * to folder -1, which has no row) give a folder of id -1, which the transports turn into a delete.
 */
public class SelectFoldersWithMoveFlagCommand extends DatabaseCommand<String, MailBoxFolder, Integer> {

    private static final int MOVE_BIT = 4;

    /** The folder id of messages removed for good. */
    private static final Long REMOVED = -1L;

    public SelectFoldersWithMoveFlagCommand(Context context, String account) {
        super(context, MailBoxFolder.class, account);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> dao) throws SQLException {
        int moved = new ChangesBitmask.Builder().setBit(MOVE_BIT, true).build().getValue();
        QueryBuilder<MailMessage, Integer> movedTo = this.<MailMessage, Integer>getDao(MailMessage.class).queryBuilder()
                .selectColumns(MailMessage.COL_NAME_FOLDER);
        movedTo.where().eq(MailMessage.COL_NAME_ACCOUNT, getParams())
                .and().raw("(`" + MailMessage.COL_NAME_CHANGES + "` & " + moved + ") != 0");
        java.util.List<MailBoxFolder> folders = dao.queryBuilder().where()
                .eq(MailBoxFolder.COL_NAME_ACCOUNT, getParams())
                .and().in(MailBoxFolder._ID, movedTo)
                .query();
        if (this.<MailMessage, Integer>getDao(MailMessage.class).queryBuilder().where()
                .eq(MailMessage.COL_NAME_ACCOUNT, getParams())
                .and().eq(MailMessage.COL_NAME_FOLDER, REMOVED)
                .and().raw("(`" + MailMessage.COL_NAME_CHANGES + "` & " + moved + ") != 0")
                .countOf() > 0) {
            MailBoxFolder removed = new MailBoxFolder();
            removed.setId(REMOVED);
            removed.setAccountName(getParams());
            folders.add(removed);
        }
        return new AsyncDbHandler.CommonResponse<MailBoxFolder, Integer>(folders);
    }
}
