package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.util.push.NewMailPush;

/**
 * Before an account changes transport, drops the new-mail pushes stored for it: they name folders
 * and messages by the ids of the old transport. The count is the number of pushes dropped.
 */
public class CleanPushFolderFiltersInfo extends DatabaseCommand<String, NewMailPush, String> {

    public CleanPushFolderFiltersInfo(Context context, String login) {
        super(context, NewMailPush.class, login);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<NewMailPush, String> request(Dao<NewMailPush, String> dao) throws SQLException {
        DeleteBuilder<NewMailPush, String> delete = dao.deleteBuilder();
        delete.where().eq(NewMailPush.COL_NAME_PROFILE_ID, getParams());
        return new AsyncDbHandler.CommonResponse<NewMailPush, String>(delete.delete());
    }
}
