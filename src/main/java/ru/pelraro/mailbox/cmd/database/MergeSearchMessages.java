/*
 * Merges messages returned by a mailbox search into the message table. The container id in the
 * params is the MailboxSearch itself, and it is handed to the delegate. The delegate narrows its
 * range queries to messages matching that search and fills an empty stored snippet from the synced
 * message. For unchanged messages that carry a search, it copies the search onto the synced copy
 * and replaces the cached object. Changed and unchanged callbacks are routed through mergeChanged
 * and mergeUnchanged.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.MailboxSearchVisitor;
import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.cache.CacheObjectHolder;
import ru.pelraro.mailbox.content.cache.UpdatableObjectsCache;

public class MergeSearchMessages extends MergeMailItems<MailboxSearch> {
    public MergeSearchMessages(Context context, MergeMailItems.MailItemsParams<MailboxSearch> params) {
        super(context, params);
    }

    @Override
    protected ContentMerger.ContentMergerDelegate<MailMessage> createMergerDelegate(Dao<MailMessage, Integer> dao) {
        // The thread representation and thread DAOs are fetched here because the base delegate
        // needs them besides the message and content DAOs.
        Dao<MailThreadRepresentation, Integer> threadsDao = getDao(MailThreadRepresentation.class);
        Dao<MailThread, Integer> mailThreadDao = getDao(MailThread.class);
        return new SearchMessagesDelegate(dao, getContentDao(), threadsDao, mailThreadDao, getParams().getAccountName(), getParams().getContainerId());
    }

    static class SearchMessagesDelegate extends MailItemsMergerDelegate {
        private MailboxSearch mailboxSearch;

        public SearchMessagesDelegate(Dao<MailMessage, Integer> dao,
                                      Dao<MailMessageContent, Integer> contentDao,
                                      Dao<MailThreadRepresentation, Integer> threadsDao,
                                      Dao<MailThread, Integer> mailThreadDao,
                                      String account, MailboxSearch mailboxSearch) {
            super(dao, contentDao, threadsDao, mailThreadDao, account);
            this.mailboxSearch = mailboxSearch;
        }

        @Override
        public void onElementChanged(MailMessage origin, MailMessage synced, int position) {
            mergeChanged(origin, synced, position);
        }

        @Override
        public void onElementNotChanged(MailMessage oldOne, MailMessage synced, int position) {
            mergeUnchanged(oldOne, synced, position);
        }

        @Override
        Where<MailMessage, Integer> buildSearchWhere() throws SQLException {
            // The search is turned into a where clause by a MailboxSearchVisitor bound to this
            // delegate's message DAO.
            return mailboxSearch.acceptVisitor(new MailboxSearchVisitor(getDao())).getWhere();
        }

        @Override
        protected PreparedQuery<MailMessage> prepareRangeQuery(QueryBuilder<MailMessage, Integer> queryBuilder,
                                                               MailMessage topItem, MailMessage bottomItem, List<MailMessage> itemsToQuery) throws SQLException {
            // ORMLite combines chained clauses left to right, so this reads ((search AND account
            // AND _id ≤ top AND _id ≥ bottom) OR _id in items). With top id 100 and bottom id 80,
            // it selects this account's search matches with ids 80–100 plus every message whose id
            // is among itemsToQuery, whatever its account or search. Rows come in descending _id
            // order.
            return queryBuilder.orderBy("_id", false).where().raw(buildSearchWhere().getStatement())
                    .and().eq("account", getAccount())
                    .and().le("_id", topItem.getId())
                    .and().ge("_id", bottomItem.getId())
                    .or().in("_id", MailMessage.extractIds(itemsToQuery)).prepare();
        }

        @Override
        protected PreparedQuery prepareCorrespondingRangeQuery(QueryBuilder queryBuilder, MailMessage topItem, MailMessage bottomItem, List itemsToQuery) throws SQLException {
            // The corresponding-range query is the same query as the range query.
            return prepareRangeQuery(queryBuilder, topItem, bottomItem, itemsToQuery);
        }

        @Override
        public void mergeChanged(MailMessage origin, MailMessage synced, int position) {
            // A stored snippet is kept as is. It is only filled when empty, e.g. stored "" and
            // synced "Hi" gives "Hi", while stored "A" and synced "B" stays "A".
            if (TextUtils.isEmpty(origin.getSnippet()) && !TextUtils.isEmpty(synced.getSnippet())){
                origin.setSnippet(synced.getSnippet());
            }
            super.mergeChanged(origin, synced, position);
        }

        public void mergeUnchanged(MailMessage oldOne, MailMessage synced, int position) {
            super.onElementNotChanged(oldOne, synced, position);
            // When the stored message carries a search, the search is moved onto the synced
            // object, and the cache entry under its generated id is replaced so later cache reads
            // see it. The DAO's object cache must be an UpdatableObjectsCache, or the cast throws
            // ClassCastException.
            if (oldOne.getMailboxSearch() != null) {
                synced.setMailboxSearch(oldOne.getMailboxSearch());
                ((UpdatableObjectsCache)getDao().getObjectCache()).update(MailMessage.class, new CacheObjectHolder(synced.getGeneratedId(), synced));
            }
        }
    }
}
