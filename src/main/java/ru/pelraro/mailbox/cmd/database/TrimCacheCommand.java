/*
 * Trims ORMLite's object cache for the mail messages and thread representations of one account,
 * going folder by folder. For each folder in the mail cache's folder cache, it runs an index query
 * on the in-memory headers cache and on the thread cache. Each query skips the first 20 results,
 * and every remaining entry is evicted from the DAO's object cache by its generated id. The
 * in-memory mail caches are only read here, never changed. The command runs on the DATABASE single
 * executor and always reports 0.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ObjectCache;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.RawId;
import ru.pelraro.mailbox.content.cache.BaseIndexedCache;
import ru.pelraro.mailbox.content.cache.CacheIndexField;
import ru.pelraro.mailbox.content.cache.IndexQuery;
import ru.pelraro.mailbox.content.cache.MailCache;
import ru.pelraro.mailbox.content.cache.MailMessageCacheMap;
import ru.pelraro.mailbox.content.cache.MailThreadRepresentationCache;
import ru.pelraro.util.log.Log;

public class TrimCacheCommand extends DatabaseCommand<Void, MailMessage, Integer> {

    private static final Log log = Log.getLog(TrimCacheCommand.class);

    private final MailCache mailCache;
    private final String account;

    public TrimCacheCommand(Context context, MailCache mailCache, String account) {
        // Params are null; the mail cache and account fields carry everything that request needs.
        super(context, MailMessage.class, null);
        this.mailCache = mailCache;
        this.account = account;
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        MailMessageCacheMap mailMessageCache = mailCache.getMailHeadersCache();
        MailThreadRepresentationCache threadCache = mailCache.getMailThreadRepresentationCache();

        ObjectCache objectCache = dao.getObjectCache();

        for (MailBoxFolder folder : mailCache.getFoldersCache().getAll()) {
            IndexQuery.Builder messageQueryBuilder = new IndexQuery.Builder()
                    .and(CacheIndexField.ACCOUNT, account)
                    .and(CacheIndexField.FOLDER, folder.getId())
                    .offset(20);
            // Outbox messages get an explicit comparator, so which outbox entries fall past offset
            // 20 follows that ordering; other folders and all thread queries use the query's
            // default order.
            if (MailBoxFolder.isOutbox(folder)) {
                messageQueryBuilder.orderBy(new OutboxMessageComparator());
            }
            removeCachedEntriesByQuery(MailMessage.class, objectCache, mailMessageCache, messageQueryBuilder.build());
            removeCachedEntriesByQuery(MailThreadRepresentation.class, objectCache, threadCache,
                    new IndexQuery.Builder()
                            .and(CacheIndexField.ACCOUNT, account)
                            .and(CacheIndexField.FOLDER, folder.getId())
                            .offset(20)
                            .build());
        }

        return new AsyncDbHandler.CommonResponse<>(0);
    }

    /**
     * Evicts from objectCache each entry the query returns, keyed by the given class and the
     * entry's generated id; an empty result leaves the object cache untouched.
     */
    private <T extends RawId<ID> & Comparable<T>, ID> void removeCachedEntriesByQuery(Class<T> clazz, ObjectCache objectCache, BaseIndexedCache<T, ID> cache, IndexQuery query) {
        for (T entry : cache.query(query)) {
            objectCache.remove(clazz, entry.getGeneratedId());
        }
    }
}
