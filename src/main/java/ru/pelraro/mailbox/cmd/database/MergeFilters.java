/*
 * Builds an anonymous merger delegate bound to the DAO and the params' account, and hands it to
 * the chunk merge, which calls back to read, add, update and delete filter rows. Every query is
 * limited to that account. Filters are ordered by server id ascending, so the top of a chunk is
 * its lowest id. Any SQL failure is rethrown unchecked, with the account or filter id in the
 * message.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Comparator;
import java.util.List;

import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.Filter;

/**
 * Merges an account's filter list from the server into the stored filters, in the order of their
 * server ids: a filter the server has is stored as the server has it, a stored filter the server
 * no longer has is deleted.
 */
public class MergeFilters extends MergeChunkToDb<MergeChunkToDb.MergeChunkParams<Filter>, Filter, Integer> {

    private static final Comparator<Filter> BY_SERVER_ID = new Comparator<Filter>() {
        @Override
        public int compare(Filter lhs, Filter rhs) {
            // Ascending: a filter with a lower server id sorts before one with a higher id.
            return lhs.getId().compareTo(rhs.getId());
        }
    };

    public MergeFilters(Context context, MergeChunkParams<Filter> params) {
        super(context, Filter.class, params);
    }

    @Override
    protected ContentMerger.ContentMergerDelegate<Filter> createMergerDelegate(final Dao<Filter, Integer> dao) {
        final String account = getParams().getAccountName();
        return new ContentMerger.ContentMergerDelegate<Filter>(BY_SERVER_ID) {

            @Override
            public List<Filter> getCorrespondingRange(Filter top, Filter bottom, List<Filter> chunk) {
                try {
                    // BETWEEN includes both ends and selects nothing if top's id is above
                    // bottom's, which the ascending order rules out. Stored filters inside the
                    // range that the chunk lacks also come back, so they are among those compared.
                    return dao.queryBuilder().orderBy(Filter._ID, true).where()
                            .eq(Filter.COL_NAME_ACCOUNT, account)
                            .and().between(Filter._ID, top.getId(), bottom.getId())
                            .query();
                } catch (SQLException e) {
                    throw new IllegalStateException("Unable to read the filters of " + account, e);
                }
            }

            @Override
            public boolean hasElement(Filter serverElement) {
                try {
                    // Looks up the filter by server id within the account only.
                    return dao.queryBuilder().where().eq(Filter.COL_NAME_ACCOUNT, account)
                            .and().eq(Filter._ID, serverElement.getId()).countOf() > 0;
                } catch (SQLException e) {
                    throw new IllegalStateException("Unable to read the filters of " + account, e);
                }
            }

            @Override
            public void onElementAdded(Filter added, int position) {
                // The server's filter is given the account before the insert, so later queries by
                // account find it.
                added.setAccountName(account);
                try {
                    dao.create(added);
                } catch (SQLException e) {
                    throw new IllegalStateException("Unable to add filter " + added.getId(), e);
                }
            }

            @Override
            public void onElementChanged(Filter origin, Filter synced, int position) {
                // origin is the server's filter: it takes the stored row's generated id, so the
                // update rewrites that row with the server's values instead of adding a new one.
                origin.setGeneratedId(synced.getGeneratedId());
                origin.setAccountName(account);
                try {
                    dao.update(origin);
                } catch (SQLException e) {
                    throw new IllegalStateException("Unable to update filter " + origin.getId(), e);
                }
            }

            @Override
            public void onElementsDeleted(List<Filter> storedElements, int position) {
                try {
                    // Deletes the given stored rows in one call.
                    dao.delete(storedElements);
                } catch (SQLException e) {
                    throw new IllegalStateException("Unable to delete the filters of " + account, e);
                }
            }

            @Override
            public int removeTop(Filter top) {
                // The top is the lowest id, so before means ids below it; removeBottom deletes ids
                // above the bottom.
                return removeOutside(top, true);
            }

            @Override
            public int removeBottom(Filter bottom) {
                return removeOutside(bottom, false);
            }

            @Override
            public long getWholeDatasetSize() {
                try {
                    // Counts every stored filter of the account.
                    return dao.queryBuilder().where().eq(Filter.COL_NAME_ACCOUNT, account).countOf();
                } catch (SQLException e) {
                    throw new IllegalStateException("Unable to count the filters of " + account, e);
                }
            }

            private int removeOutside(Filter bound, boolean before) {
                try {
                    DeleteBuilder<Filter, Integer> delete = dao.deleteBuilder();
                    // With a null bound only the account condition remains, so every filter of the
                    // account is deleted; the return is the number of rows removed.
                    Where<Filter, Integer> where = delete.where().eq(Filter.COL_NAME_ACCOUNT, account);
                    if (bound != null) {
                        where.and();
                        if (before) {
                            where.lt(Filter._ID, bound.getId());
                        } else {
                            where.gt(Filter._ID, bound.getId());
                        }
                    }
                    return delete.delete();
                } catch (SQLException e) {
                    throw new IllegalStateException("Unable to delete the filters of " + account, e);
                }
            }
        };
    }
}
