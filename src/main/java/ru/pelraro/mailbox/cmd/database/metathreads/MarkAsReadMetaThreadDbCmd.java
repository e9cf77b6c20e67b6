/*
 * Marks a set of meta threads read in the local database, in four tables. It first saves for undo
 * every row it is about to change. For each folder index i, the unread messages dated no later
 * than the i-th time become read, and the folder gets that time as its mark time. The thread
 * representations of those folders lose their unread count, and the meta threads lose their unread
 * and new counts. The query builders made at the start serve both the undo snapshots and the
 * updates, so the rows saved are the rows changed.
 */
package ru.pelraro.mailbox.cmd.database.metathreads;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MetaThread;

/**
 * Marks meta threads read: their counters and those of their folders drop to zero, each folder's
 * messages up to its meta thread's time and the folders' threads become read, and each folder keeps
 * that time as its mark time, so the sync marks the folder read on the server up to that time.
 * Every row is saved for undo first; the count is the number of messages marked.
 */
public class MarkAsReadMetaThreadDbCmd extends DatabaseCommand<MetaThreadsParams, MetaThread, Integer> {

    public MarkAsReadMetaThreadDbCmd(Context context, MetaThreadsParams params) {
        super(context, MetaThread.class, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MetaThread, Integer> request(Dao<MetaThread, Integer> dao) throws SQLException {
        String account = getParams().getAccount();
        List<Long> folderIds = getParams().getFolderIds();

        QueryBuilder<MetaThread, Integer> metaThreads = dao.queryBuilder();
        Where<MetaThread, Integer> metaWhere = metaThreads.where().eq(MetaThread.COL_NAME_ACCOUNT, account).and().in(MetaThread.COL_NAME_FOLDER_ID, folderIds);
        Dao<MailBoxFolder, Integer> folderDao = getDao(MailBoxFolder.class);
        QueryBuilder<MailBoxFolder, Integer> folders = folderDao.queryBuilder();
        folders.where().eq(MailBoxFolder.COL_NAME_ACCOUNT, account).and().in(MailBoxFolder._ID, folderIds);
        Dao<MailMessage, Integer> messageDao = getDao(MailMessage.class);
        QueryBuilder<MailMessage, Integer> messages = messageDao.queryBuilder();
        // The first three terms form one AND clause on the builder's stack; each pass of the loop
        // below then adds one clause per folder.
        Where<MailMessage, Integer> messagesWhere = messages.where().eq(MailMessage.COL_NAME_ACCOUNT, account).and().in(MailMessage.COL_NAME_FOLDER, folderIds)
                .and().eq(MailMessage.COL_NAME_UNREAD, true);
        for (int i = 0; i < folderIds.size(); i++) {
            messagesWhere.eq(MailMessage.COL_NAME_FOLDER, folderIds.get(i)).and().le(MailMessage.COL_NAME_DATE, getParams().getMoveTimes().get(i));
        }
        // or(n) joins the n per-folder clauses into one OR, and and(2) joins that OR with the
        // first clause. For folders [5, 7] with times [1000, 2000], the filter becomes: account,
        // folder in (5, 7), unread, and ((folder 5 with date <= 1000) or (folder 7 with date <=
        // 2000)).
        messagesWhere.or(folderIds.size()).and(2);
        Dao<MailThreadRepresentation, Integer> representationDao = getDao(MailThreadRepresentation.class);
        QueryBuilder<MailThreadRepresentation, Integer> representations = representationDao.queryBuilder();
        // The representation filter has no account term of its own, so the IN subquery over the
        // account's thread ids is what keeps other accounts' rows out.
        Where<MailThreadRepresentation, Integer> representationsWhere = representations.where().in(MailThreadRepresentation.COL_NAME_FOLDER_ID, folderIds)
                .and().in(MailThreadRepresentation.COL_NAME_MAIL_THREAD, accountThreads(account));
        // The snapshots come before any update; taken afterwards, they would hold the changed
        // values and undo would restore nothing.
        saveUndo(MetaThread.TABLE_NAME, MetaThread.class, metaThreads);
        saveUndo(MailBoxFolder.TABLE_NAME, MailBoxFolder.class, folders);
        saveUndo(MailThreadRepresentation.TABLE_NAME, MailThreadRepresentation.class, representations);
        saveUndo(MailMessage.TABLE_NAME, MailMessage.class, messages);

        // Only the unread and new counts are reset here; the meta thread's message count stays as
        // it was.
        UpdateBuilder<MetaThread, Integer> updateMeta = dao.updateBuilder();
        updateMeta.setWhere(metaWhere);
        updateMeta.updateColumnValue(MetaThread.COL_NAME_UNREAD_COUNT, 0);
        updateMeta.updateColumnValue(MetaThread.COL_NAME_NEW_EMAILS_COUNT, 0);
        updateMeta.update();

        // There is one update per folder, because each folder takes its own time from the same
        // index of getMoveTimes.
        for (int i = 0; i < folderIds.size(); i++) {
            UpdateBuilder<MailBoxFolder, Integer> updateFolder = folderDao.updateBuilder();
            updateFolder.where().eq(MailBoxFolder.COL_NAME_ACCOUNT, account).and().eq(MailBoxFolder._ID, folderIds.get(i));
            updateFolder.updateColumnValue(MailBoxFolder.COL_NAME_UNREAD_COUNT, 0);
            updateFolder.updateColumnValue(MailBoxFolder.COL_NAME_MARK_TIME, getParams().getMoveTimes().get(i));
            updateFolder.update();
        }

        UpdateBuilder<MailThreadRepresentation, Integer> updateRepresentations = representationDao.updateBuilder();
        updateRepresentations.setWhere(representationsWhere);
        updateRepresentations.updateColumnValue(MailThreadRepresentation.COL_NAME_UNREAD_COUNT, 0);
        updateRepresentations.update();

        UpdateBuilder<MailMessage, Integer> updateMessages = messageDao.updateBuilder();
        updateMessages.setWhere(messagesWhere);
        updateMessages.updateColumnValue(MailMessage.COL_NAME_UNREAD, false);
        // Only the count of messages marked is returned, together with the undo info gathered by
        // the four saveUndo calls.
        int marked = updateMessages.update();
        return new AsyncDbHandler.CommonResponse<MetaThread, Integer>(marked, getUndoInfo());
    }

    /**
     * Selecting only the id column lets the builder serve as an IN subquery of representations.
     */
    private QueryBuilder<MailThread, Integer> accountThreads(String account) throws SQLException {
        QueryBuilder<MailThread, Integer> threads = this.<MailThread, Integer>getDao(MailThread.class).queryBuilder()
                .selectColumns(MailThread.COL_NAME_ID);
        threads.where().eq(MailThread.COL_NAME_ACCOUNT, account);
        return threads;
    }
}
