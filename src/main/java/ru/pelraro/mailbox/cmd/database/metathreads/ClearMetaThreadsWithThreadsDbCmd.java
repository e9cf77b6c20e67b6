/*
 * Resets three counters on the account's MetaThread rows and writes new move times to
 * MailBoxFolder rows for a list of folders, then returns, for each folder, the thread ids of the
 * MailThreadRepresentation rows in that folder whose thread belongs to the account. request runs
 * both updates first and the reads after them, all through DAOs from the base command. Folder ids
 * and move times come from the params as parallel lists that are matched by index.
 */
package ru.pelraro.mailbox.cmd.database.metathreads;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MetaThread;

public class ClearMetaThreadsWithThreadsDbCmd extends DatabaseCommand<MetaThreadsParams, MailThreadRepresentation, Integer> {

    public ClearMetaThreadsWithThreadsDbCmd(Context context, MetaThreadsParams params) {
        super(context, MailThreadRepresentation.class, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> request(Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        // Both updates run before any read, so if either throws SQLException, request leaves with
        // that exception and loads no thread ids.
        updateFolderCounters();
        resetMoveTimes();

        // The map is keyed by folder id, so a folder id that appears twice in the params keeps
        // only the later, identical result. An empty folder list gives an empty map.
        Map<Long, List<String>> res = new HashMap<>();
        for (Long folderId : getParams().getFolderIds()) {
            List<String> forFolder = loadThreadIds(folderId);
            res.put(folderId, forFolder);
        }
        return new AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer>(res);
    }

    private void updateFolderCounters() throws SQLException {
        Dao<MetaThread, Integer> metaThreadsDao = getDao(MetaThread.class);
        UpdateBuilder<MetaThread, Integer> updateBuilder = metaThreadsDao.updateBuilder();
        // A single UPDATE with IN covers all listed folders. Rows of other accounts, and unlisted
        // folders of this account, keep their counters.
        updateBuilder
                .where()
                .eq("account", getParams().getAccount())
                .and()
                .in("folder_id", getParams().getFolderIds());

        updateBuilder.updateColumnValue("unread_count", 0);
        updateBuilder.updateColumnValue("new_emails_count", 0);
        updateBuilder.updateColumnValue("messages_count", 0);

        updateBuilder.update();
    }

    private void resetMoveTimes() throws SQLException {
        Dao<MailBoxFolder, Integer> foldersDao = getDao(MailBoxFolder.class);
        // getMoveTimes must have at least as many entries as getFolderIds, because the i-th time
        // goes to the i-th folder. For example, ids [5, 9] with times [t1, t2] set folder 5 to t1
        // and folder 9 to t2. A shorter list throws IndexOutOfBoundsException after the earlier
        // folders have already been written.
        for (int i = 0; i < getParams().getFolderIds().size(); i++) {
            // A new builder is made for each folder because each UPDATE has its own WHERE clause
            // and value.
            UpdateBuilder<MailBoxFolder, Integer> updateBuilder = foldersDao.updateBuilder();
            updateBuilder.where().eq("account", getParams().getAccount())
                    .and().eq("_id", getParams().getFolderIds().get(i));
            updateBuilder.updateColumnValue("move_time", getParams().getMoveTimes().get(i));
            updateBuilder.update();
        }
    }

    private List<String> loadThreadIds(long folderId) throws SQLException {
        QueryBuilder<MailThreadRepresentation, Integer> forFolder = buildThreadsQuery(folderId);
        CloseableIterator<MailThreadRepresentation> iterator = forFolder.iterator();
        List<String>  threadIds = new ArrayList<>();
        while(iterator.hasNext()){
            MailThreadRepresentation next = iterator.next();
            threadIds.add(next.getMailThreadId());
        }
        return threadIds;
    }

    private QueryBuilder<MailThreadRepresentation, Integer> buildThreadsQuery(long folderId) throws SQLException {
        Dao<MailThreadRepresentation, Integer> threadsDao = getDao(MailThreadRepresentation.class);
        QueryBuilder<MailThreadRepresentation, Integer> queryBuilder = threadsDao.queryBuilder();
        // This is a subquery: mail_thread IN (SELECT id FROM the MailThread table WHERE account =
        // params account), so only threads of this account are kept in the folder.
        queryBuilder.where().eq("folder_id", folderId)
                .and().in("mail_thread", buildMetaThreadQuery().selectColumns("id"));
        return queryBuilder;
    }

    /**
     * It is protected, so a subclass can narrow which threads count by changing this query. The
     * result is used only as the IN subquery above.
     */
    protected QueryBuilder<MailThread, String> buildMetaThreadQuery() throws SQLException {
        Dao<MailThread, String> metaThreadsDao = getDao(MailThread.class);
        QueryBuilder<MailThread, String> selectThreadQb = metaThreadsDao.queryBuilder();
        selectThreadQb.where().eq("account", getParams().getAccount());
        return selectThreadQb;
    }
}
