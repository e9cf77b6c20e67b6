/*
 * Stores a search as the newest entry of the recent list. request first deletes any earlier row
 * with the same account, text and type, then creates the given one. Each search therefore appears
 * once, and its new date sorts it first in SelectRecentSearchesCommand.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.RecentMailboxSearch;

/**
 * Remembers a search; the same search made again replaces the one stored, so it moves to the
 * top with its new date.
 */
public class SaveRecentSearchCmd extends DatabaseCommand<RecentMailboxSearch, RecentMailboxSearch, Integer> {

    public SaveRecentSearchCmd(Context context, RecentMailboxSearch search) {
        super(context, RecentMailboxSearch.class, search);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<RecentMailboxSearch, Integer> request(Dao<RecentMailboxSearch, Integer> dao) throws SQLException {
        RecentMailboxSearch search = getParams();
        DeleteBuilder<RecentMailboxSearch, Integer> same = dao.deleteBuilder();
        // Account and text are passed as bound arguments, so quotes or other characters in the
        // search text are not read as SQL.
        same.where().eq(RecentMailboxSearch.COL_NAME_ACCOUNT, new SelectArg(search.getAccount()))
                .and().eq(RecentMailboxSearch.COL_NAME_TEXT, new SelectArg(search.getSearchText()))
                .and().eq(RecentMailboxSearch.COL_NAME_TYPE, search.getSearchType());
        same.delete();
        // The response carries the saved search and the row count that dao.create returns, which
        // is 1 when the row was written.
        return new AsyncDbHandler.CommonResponse<RecentMailboxSearch, Integer>(search, dao.create(search));
    }
}
