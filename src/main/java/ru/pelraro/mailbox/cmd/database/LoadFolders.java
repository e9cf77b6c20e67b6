package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * Loads the stored folders of an account (the params) as a list.
 */
public class LoadFolders extends DatabaseCommand<String, MailBoxFolder, Integer> {

    private final String mOrderColumn;

    public LoadFolders(Context context, String account) {
        this(context, account, null);
    }

    /**
     * @param orderColumn the column the folders are sorted by, ascending; {@code null} keeps the
     *                    table's order
     */
    protected LoadFolders(Context context, String account, String orderColumn) {
        super(context, MailBoxFolder.class, account);
        mOrderColumn = orderColumn;
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> dao) throws SQLException {
        QueryBuilder<MailBoxFolder, Integer> builder = dao.queryBuilder();
        if (mOrderColumn != null) {
            builder.orderBy(mOrderColumn, true);
        }
        prepareWhere(builder.where().eq(MailBoxFolder.COL_NAME_ACCOUNT, getParams()));
        return new AsyncDbHandler.CommonResponse<MailBoxFolder, Integer>(builder.query());
    }

    /**
     * Narrows the account's folders; the default keeps them all.
     */
    protected Where<MailBoxFolder, Integer> prepareWhere(Where<MailBoxFolder, Integer> where) throws SQLException {
        return where;
    }
}
