/*
 * Moves the current account's messages, given by id, into one target folder and keeps the
 * per-folder thread representations consistent with the move, saving undo data for the rows it
 * touches. buildUpdateResult first moves the messages and counts per-thread changes to the unread,
 * flagged and total counters. Only when something was counted does it group the messages by
 * thread, create representations missing in the target folder, and recompute the last message of
 * affected representations in the target folder and in the folders the messages left. Each update
 * is preceded by a saveUndo call over a query for the rows it is about to change.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.pelraro.mailbox.cmd.MessageChanges;
import ru.pelraro.mailbox.cmd.server.BaseParams;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "UpdateMailMessageMove", logLevel = Level.D)
public class UpdateMailMessageMove extends UpdateMailMessageBase<UpdateMailMessageMove.Params> {

    private static final Log log = Log.getLog(UpdateMailMessageMove.class);

    public UpdateMailMessageMove(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected MessageChanges buildUpdateResult(Dao<MailMessage, Integer> mailMessageDao) throws SQLException {
        log.d("UpdateMailMessageMove() params = " + getParams());
        // moveMessages must run first: it rewrites mFolder, and the later queries, such as
        // findLastMessage and the orphan-thread query, depend on messages already sitting in the
        // target folder.
        MessageChanges result = moveMessages(mailMessageDao);
        // countFolderChange is only called for messages whose folder differs from the target, so
        // when every matched message is already there nothing is counted and the representations
        // are left alone.
        if (result.hasChanges()) {
            Map<String, List<MailMessage>> mailMessages = groupMessagesByThread(mailMessageDao);
            // Creating the missing target-folder representations first lets
            // updateRepresentationsInFolder find and recompute the new rows as well.
            createRepresentations(mailMessages);
            saveMailThreadUndo(mailMessages.keySet());
            updateRepresentationsInFolder(mailMessageDao, result, mailMessages.keySet());
            updateRepresentationsByMessages(mailMessageDao, result, mailMessages.keySet());
        } else {
            log.d("UpdateMailMessageMove skipped due to absence of effect");
        }
        return result;
    }

    /**
     * Saves thread rows through two queries: threads still without a target-folder representation,
     * and all affected threads of the account. One thread can fall into both.
     */
    private void saveMailThreadUndo(Collection<String> ids) throws SQLException {
        Dao<MailThread, Object> dao = getDao(MailThread.class);
        saveUndo("mail_thread", MailThread.class, buildOrphanThreadQuery(dao, ids));
        saveUndo("mail_thread", MailThread.class, buildThreadQuery(dao, ids));
    }

    /**
     * Loads the messages by id and account and feeds each one to MetaThreadLastMessageUpdater, but
     * counts a move only for messages outside the target. For example, with target 5 and three
     * messages, one of them already in folder 5, two moves are counted. The bulk updates run only
     * when something was counted, while flush runs in every case.
     */
    protected MessageChanges moveMessages(Dao<MailMessage, Integer> dao) throws SQLException {
        List<MailMessage> messages = queryMessages(dao);
        MessageChanges messageChanges = new MessageChanges();
        // The updater is created for the current login and the target folder. It gets
        // DaoCallbacks, so its own table writes use this command's DAOs and undo log.
        MetaThreadLastMessageUpdater metaThreadLastMessageUpdater = new MetaThreadLastMessageUpdater(new DaoCallbacks(), getParams().getMailboxContext().getProfile().getLogin(), getParams().folderId);
        for (MailMessage message : messages) {
            long fromFolderId = message.getFolderId();
            long toFolderId = getParams().folderId;
            metaThreadLastMessageUpdater.addMessage(message);
            if (fromFolderId != toFolderId) {
                countFolderChange(messageChanges, message, fromFolderId, toFolderId);
            }
        }
        if (messageChanges.hasChanges()) {
            // updateChanges must come before moveMessagesToFolder. Both filter on mFolder not
            // equal to the target, so after the move the change-bit update would match no rows.
            updateChanges(dao);
            moveMessagesToFolder(dao);
        }
        metaThreadLastMessageUpdater.flush();
        return messageChanges;
    }

    /**
     * Recomputes the target-folder representations of the affected threads, saving them for undo
     * before any of them changes.
     */
    private void updateRepresentationsInFolder(Dao<MailMessage, Integer> mailMessageDao, MessageChanges changes, Set<String> threadIds) throws SQLException {
        Dao<MailThread, Object> threadDao = getDao(MailThread.class);
        Dao<MailThreadRepresentation, Object> representationDao = getDao(MailThreadRepresentation.class);
        QueryBuilder<MailThreadRepresentation, Object> representationQuery = buildFolderRepresentationQuery(representationDao, buildThreadQuery(threadDao, threadIds));
        saveUndo("mail_thread_representation", MailThreadRepresentation.class, representationQuery);
        List<MailThreadRepresentation> representations = representationQuery.query();
        for (MailThreadRepresentation representation : representations) {
            updateRepresentation(mailMessageDao, threadDao, representationDao, representation, changes);
        }
    }

    /**
     * Recomputes representations outside the target folder whose last column holds one of the
     * moved ids, since those now point at a message that left their folder.
     */
    private void updateRepresentationsByMessages(Dao<MailMessage, Integer> mailMessageDao, MessageChanges changes, Set<String> threadIds) throws SQLException {
        Dao<MailThread, Object> threadDao = getDao(MailThread.class);
        Dao<MailThreadRepresentation, Object> representationDao = getDao(MailThreadRepresentation.class);
        QueryBuilder<MailThreadRepresentation, Object> representationQuery = buildMessageRepresentationQuery(representationDao, buildThreadQuery(threadDao, threadIds));
        saveUndo("mail_thread_representation", MailThreadRepresentation.class, representationQuery);
        List<MailThreadRepresentation> representations = representationQuery.query();
        for (MailThreadRepresentation representation : representations) {
            updateRepresentation(mailMessageDao, threadDao, representationDao, representation, changes);
        }
    }

    /**
     * Picks one of three outcomes. If the representation's folder still has a message of the
     * thread, that message becomes the last one. If none is found but the counts say messages
     * remain, the first requested id is stored as the last id. Otherwise the representation is
     * deleted and its thread is reloaded and written back.
     */
    private void updateRepresentation(Dao<MailMessage,
            Integer> mailMessageDao, Dao<MailThread, Object> threadDao,
                                      Dao<MailThreadRepresentation,
                                              Object> representationDao, MailThreadRepresentation representation,
                                      MessageChanges changes) throws SQLException {
        MailMessage lastMessage = findLastMessage(representation, mailMessageDao);
        if (lastMessage == null && hasRemainingMessages(representation, changes)) {
            // Guards the messages[0] read; with an empty id array the representation is left
            // unchanged.
            if (getParams().messages.length > 0) {
                representation.setLastMessageId(getParams().messages[0]);
                representationDao.update(representation);
            }
        } else if (lastMessage == null) {
            representationDao.delete(representation);
            MailThread thread = representation.getMailThread();
            // refresh reloads the thread row first, so the update writes current column values
            // rather than those of the object held by the representation.
            threadDao.refresh(thread);
            threadDao.update(thread);
        } else {
            representation.setLastMessage(lastMessage);
            representationDao.update(representation);
        }
    }

    private boolean hasRemainingMessages(MailThreadRepresentation representation,
                                         MessageChanges changes) {
        // Adds the counted change for the representation's folder to its stored count. For
        // example, a stored count of 3 with a change of -3 sums to 0, so the method returns false.
        return (representation.getMessagesCount() + changes.getMessagesCounter().getChange(representation.getFolderId())) > 0;
    }

    private MailMessage findLastMessage(MailThreadRepresentation representation,
                                        Dao<MailMessage, Integer> mailMessageDao) throws SQLException {
        // Orders by _id descending and takes the first row, so the highest-id message of this
        // thread, folder and account counts as the last one. The result is null when there is
        // none.
        return mailMessageDao.queryBuilder()
                .orderBy("_id", false)
                .where().eq("mail_thread_id", representation.getMailThread().getId())
                .and().eq("mFolder", representation.getFolderId())
                .and().eq("account", representation.getMailThread().getAccountName())
                .queryForFirst();
        }

    private QueryBuilder<MailThreadRepresentation, Object> buildMessageRepresentationQuery(Dao<MailThreadRepresentation, Object> representationDao, QueryBuilder<MailThread, Object> queryBuilder) throws SQLException {
        QueryBuilder<MailThreadRepresentation, Object> representationQuery = representationDao.queryBuilder();
        // Matches representations outside the target folder whose last column is one of the
        // requested ids, limited by an id subquery to the threads the thread query selects.
        representationQuery.where().in("last", (Object[]) (getParams()).messages)
                .and()
                .in("mail_thread", queryBuilder.selectColumns("id"))
                .and()
                .ne("folder_id", getParams().folderId);
        return representationQuery;
    }

    private QueryBuilder<MailThreadRepresentation, Object> buildFolderRepresentationQuery(Dao<MailThreadRepresentation, Object> representationDao, QueryBuilder<MailThread, Object> threadQueryBuilder) throws SQLException {
        QueryBuilder<MailThreadRepresentation, Object> representationQuery = representationDao.queryBuilder();
        // Selects the representations in the target folder for the threads chosen by the given
        // thread query, which is used as an id subquery.
        representationQuery.where()
                .in("mail_thread", threadQueryBuilder.selectColumns("id"))
                .and()
                .eq("folder_id", getParams().folderId).query();
        return representationQuery;
    }

    private QueryBuilder<MailThread, Object> buildThreadQuery(Dao<MailThread, Object> threadDao, Collection<String> threadIds) throws SQLException {
        QueryBuilder<MailThread, Object> threadQueryBuilder = threadDao.queryBuilder();
        // Limits threads to the current login and the ids collected from the moved messages.
        threadQueryBuilder.where().eq("account", getParams().getMailboxContext().getProfile().getLogin())
                .and()
                .in("_id", threadIds.toArray());
        return threadQueryBuilder;
    }

    /**
     * For each affected thread that has no representation in the target folder yet, creates one
     * from that thread's moved messages with all three counters set to zero, then reloads and
     * rewrites the thread.
     */
    private void createRepresentations(Map<String, List<MailMessage>> mailMessages) throws SQLException {
        Dao<MailThread, Object> mailThreadDao = getDao(MailThread.class);
        Dao<MailThreadRepresentation, Object> representationDao = getDao(MailThreadRepresentation.class);
        QueryBuilder<MailThread, Object> threadQueryBuilder = buildOrphanThreadQuery(mailThreadDao, mailMessages.keySet());
        List<MailThread> threads = threadQueryBuilder.query();
        for (MailThread thread : threads) {
            // The map is keyed by the messages' mail thread ids, so this looks up the moved
            // messages belonging to this thread.
            MailThreadRepresentation representation = new MailThreadRepresentation(thread, mailMessages.get(thread.getId()));
            representation.setMessagesCount(0);
            representation.setUnreadCount(0);
            representation.setFlaggedCount(0);
            representationDao.create(representation);
            mailThreadDao.refresh(thread);
            mailThreadDao.update(thread);
        }
    }

    private Map<String,
            List<MailMessage>> groupMessagesByThread(Dao<MailMessage, Integer> mailMessageDao) throws SQLException {
        // Re-queries the messages after the move. Messages with a null thread id are skipped, so
        // no representation work is done for them.
        List<MailMessage> messages = queryMessages(mailMessageDao);
        Map<String, List<MailMessage>> mailMessages = new HashMap<>();
        for (MailMessage message : messages) {
            if (message.getMailThreadId() != null) {
                List<MailMessage> threadsRepresentationMessages = mailMessages.get(message.getMailThreadId());
                if (threadsRepresentationMessages == null) {
                    threadsRepresentationMessages = new ArrayList<>();
                    mailMessages.put(message.getMailThreadId(), threadsRepresentationMessages);
                }
                threadsRepresentationMessages.add(message);
            }
        }
        return mailMessages;
    }

    // Threads of the account that have no representation in the target folder yet
    private QueryBuilder<MailThread, Object> buildOrphanThreadQuery(Dao<MailThread, Object> threadDao, Collection<String> ids) throws SQLException {
        // The NOT EXISTS clause links mail_thread.id to mail_thread_representation.mail_thread and
        // embeds the target folder id as a literal through %d, with table and column names spliced
        // in as text.
        String raw = String.format("NOT EXISTS (SELECT * FROM %s WHERE %s.%s = %d AND %s.%s = %s.%s)", "mail_thread_representation", "mail_thread_representation", "folder_id", getParams().folderId, "mail_thread", "id", "mail_thread_representation", "mail_thread");
        QueryBuilder<MailThread, Object> builder = threadDao.queryBuilder();
        builder.where()
                .eq("account", getParams().getMailboxContext().getProfile().getLogin())
                .and().raw(raw)
                .and().in("_id", ids);
        return builder;
    }

    private List<MailMessage> queryMessages(Dao<MailMessage, Integer> mailMessageDao) throws SQLException {
        QueryBuilder<MailMessage, Integer> builder = buildMessageQuery(mailMessageDao);
        return builder.query();
    }

    private QueryBuilder<MailMessage, Integer> buildMessageQuery(Dao<MailMessage, Integer> mailMessageDao) throws SQLException {
        QueryBuilder<MailMessage, Integer> queryBuilder = mailMessageDao.queryBuilder();
        applyMessageFilter(queryBuilder.where());
        return queryBuilder;
    }

    /**
     * Shared filter on the requested ids and the current login. Each caller applies it to a fresh
     * Where and appends further conditions with and().
     */
    private Where<MailMessage, Integer> applyMessageFilter(Where<MailMessage, Integer> where) throws SQLException {
        return where.in("_id", (Object[]) getParams().messages)
                .and().eq("account", getParams().getMailboxContext().getProfile().getLogin());
    }

    /**
     * Records one move on each counter for the message's thread. Unread and flagged moves are
     * recorded only when the message has that state; the total is always recorded.
     */
    private void countFolderChange(MessageChanges messageChanges, MailMessage message, long fromFolder, long toFolder) {
        if (message.isUnread()) {
            messageChanges.getUnreadCounter().move(message.getMailThreadId(), fromFolder, toFolder, 1);
        }
        if (message.isFlagged()) {
            messageChanges.getFlaggedCounter().move(message.getMailThreadId(), fromFolder, toFolder, 1);
        }
        messageChanges.getMessagesCounter().move(message.getMailThreadId(), fromFolder, toFolder, 1);
    }

    /**
     * The undo query and the update share the same conditions, the requested messages not yet in
     * the target, so undo holds exactly the rows whose mFolder changes. Returns the number of
     * updated rows.
     */
    private int moveMessagesToFolder(Dao<MailMessage, Integer> dao) throws SQLException {
        long targetFolder = getParams().folderId;
        QueryBuilder<MailMessage, Integer> preQuery = dao.queryBuilder();
        applyMessageFilter(preQuery.where()).and().ne("mFolder", targetFolder);
        saveUndo("mail_message", MailMessage.class, preQuery);
        UpdateBuilder<MailMessage, Integer> msgUpdateBuilder = dao.updateBuilder();
        applyMessageFilter(msgUpdateBuilder.where()).and().ne("mFolder", targetFolder);
        msgUpdateBuilder.updateColumnValue("mFolder", targetFolder);
        return msgUpdateBuilder.update();
    }

    private int updateChanges(Dao<MailMessage, Integer> dao) throws SQLException {
        // The expression from buildBitExpression for bitIndex is written to changes first; the
        // other change bits are cleared by a second update on the same rows.
        String bitMaskWithOnlyIndexBit = BaseThreadsAndMailsDbCmd.buildBitExpression("changes", getParams().bitIndex, true);
        long folderId = getParams().folderId;
        UpdateBuilder<MailMessage, Integer> updateBuilder = dao.updateBuilder();
        QueryBuilder<MailMessage, Integer> preQuery = dao.queryBuilder();
        Where<MailMessage, Integer> where = applyMessageFilter(updateBuilder.where())
                .and()
                .ne("mFolder", folderId);
        updateBuilder
                .updateColumnExpression("changes", bitMaskWithOnlyIndexBit);
        updateBuilder.setWhere(where);
        // The undo query reuses the update's Where, so it saves exactly the rows about to change.
        preQuery.setWhere(where);
        saveUndo("mail_message", MailMessage.class, preQuery);
        int messagesUpdate = updateBuilder.update();
        // reset clears the builder, so the same Where is attached again and the second update hits
        // the same rows.
        updateBuilder.reset();
        updateBuilder.setWhere(where);
        // Clear the other change bits
        Map<Integer, Boolean> bitsToClean = new HashMap<Integer, Boolean>();
        // Only bit indices 2, 4 and 8 have partner bits to clear; for example, 4 clears 2 and 8.
        // Any other bitIndex leaves the map empty.
        switch (getParams().bitIndex) {
            case 2:
                bitsToClean.put(4, false);
                bitsToClean.put(8, false);
                break;
            case 4:
                bitsToClean.put(2, false);
                bitsToClean.put(8, false);
                break;
            case 8:
                bitsToClean.put(2, false);
                bitsToClean.put(4, false);
                break;
        }
        updateBuilder.updateColumnExpression("changes", buildBitsExpression("changes", bitsToClean));
        // The result is the sum of the rows touched by both updates.
        messagesUpdate += updateBuilder.update();
        return messagesUpdate;
    }

    /**
     * Gives MetaThreadLastMessageUpdater this command's DAO lookup and undo recording.
     */
    private class DaoCallbacks implements MetaThreadLastMessageUpdater.DaoProvider {

        @Override
        public <T> Dao<T, Integer> getDao(Class<T> type) {
            return UpdateMailMessageMove.this.getDao(type);
        }

        @Override
        public <V> void onTableUpdate(String tableName, Class<V> tableClass, QueryBuilder<V, ?> queryBuilder) throws SQLException {
            saveUndo(tableName, tableClass, queryBuilder);
        }
    }

    /**
     * Request data: target folder, requested message ids and change bit index. Equality and
     * hashing cover all three plus the base params.
     */
    public static class Params extends BaseParams {

        final long folderId;
        final String[] messages;
        final int bitIndex;

        public Params(MailboxContext context, long folderId, int bitIndex, String[] messages) {
            super(context);
            this.folderId = folderId;
            // Copies the id array, so later changes to the caller's array do not reach the
            // command. A null array throws here through messages.length.
            this.messages = Arrays.copyOf(messages, messages.length);
            this.bitIndex = bitIndex;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Params)) return false;
            if (!super.equals(o)) return false;

            Params params = (Params) o;

            if (bitIndex != params.bitIndex) return false;
            if (folderId != params.folderId) return false;
            if (!Arrays.equals(messages, params.messages)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            // Folds the 64-bit folderId into an int by XOR of its high and low halves.
            result = 31 * result + (int) (folderId ^ (folderId >>> 32));
            result = 31 * result + (messages != null ? Arrays.hashCode(messages) : 0);
            result = 31 * result + bitIndex;
            return result;
        }

        @Override
        public String toString() {
            // bitIndex and the base params are left out of this text.
            return "folderId=" + folderId + " messages=" + Arrays.toString(messages);
        }
    }
}
