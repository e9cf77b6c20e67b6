package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.util.push.NewMailPush;

/**
 * Stores new-mail pushes as they arrive, a push received again replacing the stored one. The
 * sync cache controller cancels the syncs pending while it runs and runs them again after it.
 */
public class InsertPushCommand extends DatabaseCommand<List<NewMailPush>, NewMailPush, String> {

    public InsertPushCommand(Context context, List<NewMailPush> pushes) {
        super(context, NewMailPush.class, new ArrayList<>(pushes));
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<NewMailPush, String> request(Dao<NewMailPush, String> dao) throws SQLException {
        int stored = 0;
        for (NewMailPush push : getParams()) {
            stored += dao.createOrUpdate(push).getNumLinesChanged();
        }
        return new AsyncDbHandler.CommonResponse<NewMailPush, String>(getParams(), stored, null);
    }
}
