/*
 * Records, per folder, the message ids touched by a batch, taken from messages or from
 * representations' last message ids, and on flush rewrites the account's matching meta_threads
 * rows. flush first updates the row of the folder given to the constructor, then the row of every
 * collected folder, setting local_last_message_id to the newest message id found and last_domains
 * to the encoded sender names. For collected folders whose recorded ids include the row's
 * server_last_message_id, that column gets a '-' prefix through an SQL expression. All database
 * access goes through the DaoProvider, which is told before each update.
 */
package ru.pelraro.mailbox.cmd.database;

import android.text.TextUtils;
import android.util.LongSparseArray;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.util.ListUtils;
import ru.pelraro.utils.StringCodec;

public class MetaThreadLastMessageUpdater {

	private final DaoProvider daoProvider;
	private final String accountName;
	private final long folderId;
	/**
	 * Maps each folder id to the ids added for it; lists are created on first use and may hold
	 * duplicates.
	 */
	private final LongSparseArray<List<String>> messageIdsByFolder = new LongSparseArray<>();

	public MetaThreadLastMessageUpdater(DaoProvider daoProvider, String accountName, long folderId) {
		this.daoProvider = daoProvider;
		this.accountName = accountName;
		this.folderId = folderId;
	}

	public void addMessage(MailMessage message) {
		getMessageIds(message.getFolderId()).add(message.getMailMessageId());
	}

	public void addRepresentation(MailThreadRepresentation representation) {
		getMessageIds(representation.getFolderId()).add(representation.getLastMessageId());
	}

	private List<String> getMessageIds(long folderId) {
		if (messageIdsByFolder.get(folderId) == null) {
			messageIdsByFolder.put(folderId, new ArrayList<String>());
		}
		return messageIdsByFolder.get(folderId);
	}

	public void flush() throws SQLException {
		// The constructor's folder is updated even if nothing was added for it, and its
		// server_last_message_id is never touched here; if that folder was also collected, the
		// loop updates its row a second time.
		updateCurrentFolder();
		// LongSparseArray is walked by index, with keyAt giving each folder id.
		for (int i = 0; i < messageIdsByFolder.size(); i++) {
			final long folderId = messageIdsByFolder.keyAt(i);
			updateFolder(folderId);
		}
	}

	private void updateCurrentFolder() throws SQLException {
		updateMetaThread(folderId, new MetaThreadUpdateAction() {
			@Override
			public void apply(MetaThread mt, UpdateBuilder<MetaThread, Integer> builder) throws SQLException {
				builder.updateColumnValue("local_last_message_id", resolveLastMessageId(folderId));
				updateLastDomains(builder, folderId);
			}
		});
	}

	private void updateFolder(final long folderId) throws SQLException {
		updateMetaThread(folderId, new MetaThreadUpdateAction() {
			@Override
			public void apply(MetaThread mt, UpdateBuilder<MetaThread, Integer> builder) throws SQLException {
				builder.updateColumnValue("local_last_message_id", resolveLastMessageId(folderId));
				updateLastDomains(builder, folderId);
				if (containsServerLastMessage(folderId, mt)) {
					builder.updateColumnExpression("server_last_message_id", serverLastMessageExpression());
				}
			}
		});
	}

	private String serverLastMessageExpression() {
		// Yields the SQL '-' || `server_last_message_id`, so the column's current value gets a
		// leading '-' in the database, turning "abc" into "-abc".
		return String.format("'-' || `%s`", "server_last_message_id");
	}

	private boolean containsServerLastMessage(long folderId, MetaThread mt) {
		// Called only for folders taken from the map, so the list lookup always finds an entry.
		return messageIdsByFolder.get(folderId).contains(mt.getServerLastMessageId());
	}

	/**
	 * Does nothing when the account has no row for the folder. The first matching row is read so
	 * the action can inspect it, the provider is told which rows are about to change, and a
	 * separate update builder with the same filter applies the action's columns to every matching
	 * row.
	 */
	private void updateMetaThread(long folderId, MetaThreadUpdateAction action) throws SQLException {
		final QueryBuilder<MetaThread, Integer> query = queryBuilderFor(MetaThread.class);
		whereAccountAndFolder(query, folderId);
		final MetaThread mt = query.queryForFirst();
		if (mt != null) {
			daoProvider.onTableUpdate("meta_threads", MetaThread.class, query);
			final UpdateBuilder<MetaThread, Integer> builder = updateBuilderFor(MetaThread.class);
			whereAccountAndFolder(builder, folderId);
			action.apply(mt, builder);
			builder.update();
		}
	}

	/**
	 * Prefers the newest message in the folder (highest _id), then the first representation row
	 * the query returns for the folder, then an empty string, so the column is never set to null.
	 */
	private String resolveLastMessageId(long folderId) throws SQLException {
		String id = findLastMessageIdInMessages(folderId);
		if (id == null) {
			id = findLastMessageIdInRepresentations(folderId);
		}
		return id == null ? "" : id;
	}

	private String findLastMessageIdInMessages(long folderId) throws SQLException {
		final MailMessage message = messagesQuery(folderId).queryForFirst();
		return message != null ? message.getMailMessageId() : null;
	}

	private String findLastMessageIdInRepresentations(long folderId) throws SQLException {
		final MailThreadRepresentation representation = representationsQuery(folderId).queryForFirst();
		return representation != null ? representation.getMailMessageId() : null;
	}
	
	private void whereAccountAndFolder(StatementBuilder<MetaThread, Integer> builder, long folderId) throws SQLException {
		builder.where().eq("account", accountName).and().eq("folder_id", folderId);
	}

	private QueryBuilder<MailMessage, Integer> messagesQuery(long folderId) throws SQLException {
		final QueryBuilder<MailMessage, Integer> query = queryBuilderFor(MailMessage.class);
		query.orderBy("_id", false)
				.where()
				.eq("account", accountName)
				.and()
				.eq("mFolder", folderId);
		return query;
	}

	private QueryBuilder<MailThreadRepresentation, Integer> representationsQuery(long folderId) throws SQLException {
		QueryBuilder<MailThread, Integer> representationsMatchingAccountSubQuery = daoProvider.getDao(MailThread.class).queryBuilder();
		// Subquery of the account's thread ids; representations are limited to the account through
		// an IN on mail_thread.
		representationsMatchingAccountSubQuery.selectColumns("id").where().eq("account", accountName);

		QueryBuilder<MailThreadRepresentation, Integer> query = daoProvider.getDao(MailThreadRepresentation.class).queryBuilder();
		query.where().eq("folder_id", folderId).and().in("mail_thread", representationsMatchingAccountSubQuery);
		return query;
	}

	private void updateLastDomains(UpdateBuilder<MetaThread, Integer> builder, long folderId) throws SQLException {
		final List<String> senders = collectSenderNames(folderId);
		// With no sender names found, last_domains keeps its old value rather than being cleared.
		if (senders.size() > 0) {
			builder.updateColumnValue("last_domains", StringCodec.encode(ListUtils.join(senders)));
		}
	}

	/**
	 * Reads at most the ten newest messages, keeping distinct non-empty sender names in order; the
	 * iterator is closed before returning.
	 */
	private List<String> collectSenderNames(long folderId) throws SQLException {
		CloseableIterator<MailMessage> messages = messagesQuery(folderId).iterator();
		final List<String> result = new ArrayList<>();
		try {
			for (int i = 0; messages.hasNext() && i < 10; i++) {
				final String senderName = messages.next().getParsedFrom().getName();
				if (!TextUtils.isEmpty(senderName) && !result.contains(senderName)) {
					result.add(senderName);
				}
			}
		} finally {
			messages.closeQuietly();
		}
		return result;
	}

	private <T> QueryBuilder<T, Integer> queryBuilderFor(Class<T> clazz) {
		return daoProvider.getDao(clazz).queryBuilder();
	}

	private <T> UpdateBuilder<T, Integer> updateBuilderFor(Class<T> clazz) {
		return daoProvider.getDao(clazz).updateBuilder();
	}

	/**
	 * Supplies the DAOs and a hook that runs before meta_threads rows are updated.
	 */
	public interface DaoProvider {
		<T> Dao<T, Integer> getDao(Class<T> clazz);

		/**
		 * Callback method called when a table in the database is about to be updated
		 *
		 * @param table   Name of a table which is about to be updated
		 * @param clazz   Domain class corresponding to the table
		 * @param builder QueryBuilder selecting the rows of the table that are about to be updated
		 */
		<V> void onTableUpdate(String table, Class<V> clazz, QueryBuilder<V, ?> builder) throws SQLException;
	}
	
	/**
	 * Base provider whose update hook does nothing, so a subclass needs only getDao.
	 */
	public static abstract class AbstractDaoProvider implements DaoProvider {
		@Override
		public <V> void onTableUpdate(String table, Class<V> clazz, QueryBuilder<V, ?> builder) throws SQLException {
			
		};
	}

	/**
	 * Sets per-folder columns on an update builder already filtered by account and folder; mt is
	 * the row as read just before.
	 */
	private static interface MetaThreadUpdateAction {
		void apply(MetaThread mt, UpdateBuilder<MetaThread, Integer> builder) throws SQLException;
	}
}
