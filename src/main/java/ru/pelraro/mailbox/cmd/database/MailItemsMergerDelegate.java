/*
 * Serves as the database side of the merger for mail messages. The merger asks for the stored
 * range that matches a chunk, then reports each added, changed or deleted item and each part of
 * the set outside the chunk; the delegate turns these into writes on the message, content, thread
 * and thread representation tables. Subclasses give only the search condition, which every range,
 * count and trim query combines with the account. Each write appends to one merge log that the
 * caller reads afterwards, and a failing SQL call is rethrown unchecked, so the merge stops there.
 */
package ru.pelraro.mailbox.cmd.database;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Stores the messages of an account from the server, newest (highest server id) first, within the
 * messages a subclass selects (a folder, a search). A stored message takes the server's values
 * except those with a local change waiting to be synced: the read state (change bit 0), the flag
 * (bit 1) and the folder (bit 4, or bit 2 of a spam or not-spam change); such a message is not
 * deleted either. A deleted message takes its content along, and a thread left without messages
 * goes too. Every change is logged.
 */
@LogConfig(logLevel = Level.D, logTag = "MailItemsMergerDelegate")
public abstract class MailItemsMergerDelegate extends ContentMerger.ContentMergerDelegate<MailMessage> {

    private static final Log LOG = Log.getLog(MailItemsMergerDelegate.class);

    /**
     * Sorts by server id descending, the same order the range query uses, so the top of a chunk is
     * its highest id and the bottom its lowest.
     */
    static final Comparator<MailMessage> NEWEST_FIRST = new Comparator<MailMessage>() {
        @Override
        public int compare(MailMessage lhs, MailMessage rhs) {
            return rhs.getId().compareTo(lhs.getId());
        }
    };

    private final Dao<MailMessage, Integer> mDao;
    private final Dao<MailMessageContent, Integer> mContentDao;
    private final Dao<MailThreadRepresentation, Integer> mThreadsDao;
    private final Dao<MailThread, Integer> mMailThreadDao;
    private final String mAccount;
    /**
     * Grows with every write through this delegate and is never cleared here, so one delegate
     * holds the log of everything it has merged.
     */
    private final List<MergeLogEntry<MailMessage>> mMergeLog = new ArrayList<>();

    public MailItemsMergerDelegate(Dao<MailMessage, Integer> dao, Dao<MailMessageContent, Integer> contentDao,
                                   Dao<MailThreadRepresentation, Integer> threadsDao, Dao<MailThread, Integer> mailThreadDao,
                                   String account) {
        super(NEWEST_FIRST);
        mDao = dao;
        mContentDao = contentDao;
        mThreadsDao = threadsDao;
        mMailThreadDao = mailThreadDao;
        mAccount = account;
    }

    protected Dao<MailMessage, Integer> getDao() {
        return mDao;
    }

    protected String getAccount() {
        return mAccount;
    }

    /**
     * The list returned is a read-only view, so entries added after the call still show in it.
     */
    public List<MergeLogEntry<MailMessage>> getMergeLog() {
        return Collections.unmodifiableList(mMergeLog);
    }

    /**
     * The condition that selects the messages this merge works on, besides the account.
     */
    abstract Where<MailMessage, Integer> buildSearchWhere() throws SQLException;

    /**
     * The selected messages with server ids from the bottom item's to the top item's, and the
     * stored messages of the account that have the ids of the queried items, newest first.
     */
    protected PreparedQuery<MailMessage> prepareRangeQuery(QueryBuilder<MailMessage, Integer> queryBuilder,
                                                           MailMessage topItem, MailMessage bottomItem,
                                                           List<MailMessage> itemsToQuery) throws SQLException {
        // Matches the account and either the search condition with ids between the bounds, both
        // included, or any id of the chunk. A chunk message stored outside the search condition
        // therefore still comes back and is compared with its server copy.
        Where<MailMessage, Integer> where = queryBuilder.orderBy(MailMessage._ID, false).where();
        where.and(where.eq(MailMessage.COL_NAME_ACCOUNT, mAccount),
                where.or(where.and(where.raw(buildSearchWhere().getStatement()),
                                where.le(MailMessage._ID, topItem.getId()),
                                where.ge(MailMessage._ID, bottomItem.getId())),
                        where.in(MailMessage._ID, MailMessage.extractIds(itemsToQuery))));
        return queryBuilder.prepare();
    }

    /**
     * getCorrespondingRange goes through this raw-typed method, so overriding it changes which
     * stored messages the merger compares with a chunk.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected PreparedQuery prepareCorrespondingRangeQuery(QueryBuilder queryBuilder, MailMessage topItem,
                                                           MailMessage bottomItem, List itemsToQuery) throws SQLException {
        return prepareRangeQuery(queryBuilder, topItem, bottomItem, itemsToQuery);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<MailMessage> getCorrespondingRange(MailMessage top, MailMessage bottom, List<MailMessage> chunk) {
        try {
            return mDao.query(prepareCorrespondingRangeQuery(mDao.queryBuilder(), top, bottom, chunk));
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to read the messages of " + mAccount, e);
        }
    }

    @Override
    public boolean hasElement(MailMessage serverElement) {
        try {
            // Looks only at server id and account, not the search condition, so a message stored
            // outside the selection counts as present.
            return mDao.queryBuilder().where()
                    .eq(MailMessage._ID, serverElement.getId())
                    .and().eq(MailMessage.COL_NAME_ACCOUNT, mAccount)
                    .countOf() > 0;
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to read the messages of " + mAccount, e);
        }
    }

    @Override
    public void onElementAdded(MailMessage added, int position) {
        // The account is set before the insert so that the new row belongs to this merge's
        // account.
        added.setAccountName(mAccount);
        boolean held;
        try {
            // A message that the stored thread list already covers is logged as changed instead of
            // added; the check reads only the thread tables.
            held = isInStoredThread(added);
            mDao.create(added);
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to add message " + added.getId(), e);
        }
        mMergeLog.add(new MergeLogEntry<>(held ? MergeLogEntry.Type.CHANGED : MergeLogEntry.Type.ADDED, added));
    }

    @Override
    public void onElementChanged(MailMessage origin, MailMessage synced, int position) {
        mergeChanged(origin, synced, position);
    }

    /**
     * Writes the server's values into the stored message, keeping those with a pending local
     * change.
     */
    public void mergeChanged(MailMessage origin, MailMessage synced, int position) {
        // Built from the stored row's bitmask: here synced is the stored message and origin the
        // server's copy, since values flow from origin into synced.
        ChangesBitmask local = new ChangesBitmask.Builder(synced.getLocalChangesBitmask()).build();
        if (!local.isReadUnreadChanged()) {
            synced.setUnread(origin.isUnread());
        }
        if (!local.isFlagUnflagChanged()) {
            synced.setFlagged(origin.isFlagged());
        }
        // The folder stays local if either bit 4 or bit 2 is set; only with both clear is the
        // server's folder id taken.
        if (!local.getBit(4) && !local.getBit(2)) {
            synced.setFolderId(origin.getFolderId());
        }
        // The remaining fields come from the server every time, whatever the bitmask holds.
        synced.setMailThreadId(origin.getMailThreadId());
        synced.setDate(origin.getDate());
        synced.setSendDate(origin.getSendDate());
        synced.setFrom(origin.getFrom());
        synced.setTo(origin.getTo());
        synced.setSubject(origin.getSubject());
        synced.setSnippet(origin.getSnippet());
        synced.setReplied(origin.isReplied());
        synced.setForwarded(origin.isForwarded());
        synced.setHasAttaches(origin.hasAttach());
        synced.setPriority(origin.getPriority());
        synced.setTransactionCategory(origin.getTransactionCategory());
        try {
            // Updating synced, the stored row, rewrites that row in place instead of inserting a
            // new one.
            mDao.update(synced);
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to update message " + synced.getId(), e);
        }
        mMergeLog.add(new MergeLogEntry<>(MergeLogEntry.Type.CHANGED, synced));
    }

    @Override
    public void onElementsDeleted(List<MailMessage> storedElements, int position) {
        try {
            for (MailMessage message : storedElements) {
                // A message with any pending local change bit stays stored even though the server
                // no longer lists it; removeOutside keeps the same rule through its zero-changes
                // condition.
                if (message.getLocalChangesBitmask() == 0) {
                    delete(message);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to delete the messages of " + mAccount, e);
        }
    }

    @Override
    public int removeTop(MailMessage top) {
        // The top is the highest id, so newer means ids above it; removeBottom removes ids below
        // the bottom.
        return removeOutside(top, true);
    }

    @Override
    public int removeBottom(MailMessage bottom) {
        return removeOutside(bottom, false);
    }

    @Override
    public long getWholeDatasetSize() {
        try {
            Where<MailMessage, Integer> where = mDao.queryBuilder().where();
            // Counts the account's messages that the subclass condition selects, including those
            // with pending changes.
            return where.and(where.eq(MailMessage.COL_NAME_ACCOUNT, mAccount), where.raw(buildSearchWhere().getStatement())).countOf();
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to count the messages of " + mAccount, e);
        }
    }

    /**
     * Deletes the account's selected messages that have no pending changes and lie beyond the
     * bound: above it when newer is true, below it otherwise. A null bound drops the id condition,
     * so every such message goes. Each message passes through delete, so content, log and empty
     * threads are handled as for a single deletion, and the count is the sum of the rows each call
     * removed.
     */
    private int removeOutside(MailMessage bound, boolean newer) {
        try {
            Where<MailMessage, Integer> where = mDao.queryBuilder().where();
            where.and(where.eq(MailMessage.COL_NAME_ACCOUNT, mAccount),
                    where.raw(buildSearchWhere().getStatement()),
                    where.eq(MailMessage.COL_NAME_CHANGES, 0));
            if (bound != null) {
                if (newer) {
                    where.and().gt(MailMessage._ID, bound.getId());
                } else {
                    where.and().lt(MailMessage._ID, bound.getId());
                }
            }
            int removed = 0;
            for (MailMessage message : where.query()) {
                removed += delete(message);
            }
            return removed;
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to delete the messages of " + mAccount, e);
        }
    }

    private int delete(MailMessage message) throws SQLException {
        // Content rows go first, matched by server id and account, so no content row outlives its
        // message.
        DeleteBuilder<MailMessageContent, Integer> content = mContentDao.deleteBuilder();
        content.where().eq(MailMessageContent._ID, message.getId())
                .and().eq(MailMessageContent.COL_NAME_ACCOUNT, mAccount);
        content.delete();
        int deleted = mDao.delete(message);
        mMergeLog.add(new MergeLogEntry<>(MergeLogEntry.Type.DELETED, message));
        // Thread cleanup runs after the message row is gone, because it counts the messages left
        // in the thread.
        deleteThreadIfEmpty(message.getMailThreadId());
        LOG.d("Message " + message.getId() + " of " + mAccount + " deleted");
        return deleted;
    }

    /**
     * Whether the thread list already holds the message: its thread is stored in its folder with a
     * last message no older than it. Such a message is not new, though it gets its row only now.
     */
    private boolean isInStoredThread(MailMessage message) throws SQLException {
        // A message without a thread id cannot belong to a stored thread.
        if (message.getMailThreadId() == null) {
            return false;
        }
        QueryBuilder<MailThread, Integer> thread = mMailThreadDao.queryBuilder().selectColumns(MailThread.COL_NAME_ID);
        thread.where().eq(MailThread._ID, message.getMailThreadId()).and().eq(MailThread.COL_NAME_ACCOUNT, mAccount);
        // Compares the representation's last-message column with the message id. For example, a
        // representation in the message's folder with last 500 covers message 480 but not 510.
        return mThreadsDao.queryBuilder().where().in(MailThreadRepresentation.COL_NAME_MAIL_THREAD, thread)
                .and().eq(MailThreadRepresentation.COL_NAME_FOLDER_ID, message.getFolderId())
                .and().ge(MailThreadRepresentation.COL_NAME_LAST, message.getId()).countOf() > 0;
    }

    private void deleteThreadIfEmpty(String threadId) throws SQLException {
        // The thread is kept while any message of the account still names it.
        if (threadId == null || mDao.queryBuilder().where()
                .eq(MailMessage.COL_NAME_THREAD_ID, threadId)
                .and().eq(MailMessage.COL_NAME_ACCOUNT, mAccount).countOf() > 0) {
            return;
        }
        MailThread thread = mMailThreadDao.queryBuilder().where()
                .eq(MailThread._ID, threadId)
                .and().eq(MailThread.COL_NAME_ACCOUNT, mAccount).queryForFirst();
        if (thread != null) {
            DeleteBuilder<MailThreadRepresentation, Integer> representations = mThreadsDao.deleteBuilder();
            // Every representation of the thread is removed, in all folders, matched by the thread
            // row's generated id, before the thread row itself.
            representations.where().eq(MailThreadRepresentation.COL_NAME_MAIL_THREAD, thread.getGeneratedId());
            representations.delete();
            mMailThreadDao.delete(thread);
        }
    }
}
