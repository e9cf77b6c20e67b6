/*
 * The base merge runs a ContentMerger over the chunk with a ThreadsMergerDelegate. The delegate
 * reads the stored threads that correspond to the chunk, stores new threads and merges the
 * representations of each thread in the chunk, and takes out of the folder the stored threads the
 * chunk no longer holds. All queries are limited to the threads of the account, which is written
 * onto each thread before it is stored or merged. request then wraps the base result for the
 * loader, with an empty log.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Merges a chunk of a folder's thread list from the server into the stored threads. The threads
 * are ordered as the list shows them, by the server id of their last message in the folder, the
 * newest first. A thread of the chunk is stored (when new) and its representations in every
 * folder are merged with the stored ones ({@link MergeThreadRepresentationDelegate}); a stored
 * thread the chunk no longer has loses its place in the folder, and goes when it has no place left.
 */
public class MergeThreads extends MergeChunkToDb<MergeThreads.Params, MailThread, Integer> {

    public MergeThreads(Context context, Params params) {
        super(context, MailThread.class, params);
    }

    /**
     * The response's object is the {@link MergeChunkResult} the thread list loader reads, as for
     * messages; the thread merge keeps no log.
     */
    @Override
    public AsyncDbHandler.CommonResponse<MailThread, Integer> request(Dao<MailThread, Integer> dao) {
        // The base merge runs first; its Boolean object is carried unchanged into the
        // MergeChunkResult, and its list and count are passed through as they are.
        AsyncDbHandler.CommonResponse<MailThread, Integer> merged = super.request(dao);
        Boolean intersected = merged.getObj();
        MergeChunkResult<MailThread> result = new MergeChunkResult<>(Collections.<MergeLogEntry<MailThread>>emptyList(), intersected);
        return new AsyncDbHandler.CommonResponse<MailThread, Integer>(merged.getList(), merged.getCount(), result);
    }

    @Override
    protected ContentMerger.ContentMergerDelegate<MailThread> createMergerDelegate(Dao<MailThread, Integer> dao) {
        // The account and the folder come from the params, so one delegate serves exactly one
        // folder of one account.
        return new ThreadsMergerDelegate(dao, this.<MailThreadRepresentation, Integer>getDao(MailThreadRepresentation.class),
                this.<MailMessage, String>getDao(MailMessage.class), getParams().getAccountName(), getParams().mFolderId);
    }

    public static class Params extends MergeChunkParams<MailThread> {
        private final long mFolderId;

        public Params(List<MailThread> items, LoadMailsParams<?> loadParams, int offset) {
            super(items, loadParams, offset);
            // The container id must be a Long here: another type fails with ClassCastException,
            // and null fails with NullPointerException on unboxing.
            mFolderId = (Long) loadParams.getContainerId();
        }

        @Override
        public boolean equals(Object o) {
            // Equal only when the base params are equal and the folder is the same.
            return super.equals(o) && mFolderId == ((Params) o).mFolderId;
        }

        @Override
        public int hashCode() {
            // Folds the two 32-bit halves of the long folder id into one int, as Long.hashCode
            // does.
            return 31 * super.hashCode() + (int) (mFolderId ^ (mFolderId >>> 32));
        }
    }

    private static class ThreadsMergerDelegate extends ContentMerger.ContentMergerDelegate<MailThread> {

        private final Dao<MailThread, Integer> mThreadDao;
        private final Dao<MailThreadRepresentation, Integer> mRepresentationDao;
        private final Dao<MailMessage, String> mMessageDao;
        private final String mAccount;
        private final long mFolderId;

        ThreadsMergerDelegate(Dao<MailThread, Integer> threadDao, Dao<MailThreadRepresentation, Integer> representationDao,
                              Dao<MailMessage, String> messageDao, String account, final long folderId) {
            // Sorts by the text of each thread's last message id in this folder, the greater
            // first: with "200" and "150", right.compareTo(left) is negative, so the "200" thread
            // goes first. Ids are compared as strings, not as numbers. A thread with no id in this
            // folder goes after every thread that has one.
            super(new Comparator<MailThread>() {
                @Override
                public int compare(MailThread lhs, MailThread rhs) {
                    String left = lhs.getLastMessageId(folderId);
                    String right = rhs.getLastMessageId(folderId);
                    if (left == null || right == null) {
                        return left == null ? (right == null ? 0 : 1) : -1;
                    }
                    return right.compareTo(left);
                }
            });
            mThreadDao = threadDao;
            mRepresentationDao = representationDao;
            mMessageDao = messageDao;
            mAccount = account;
            mFolderId = folderId;
        }

        /**
         * The stored threads placed in the folder between the chunk's first and last thread, and
         * the stored threads of the chunk wherever they are.
         */
        @Override
        public List<MailThread> getCorrespondingRange(MailThread top, MailThread bottom, List<MailThread> chunk) {
            try {
                // Keyed by server thread id, so a thread that is both inside the range and in the
                // chunk appears only once, and insertion order is kept until the sort below.
                Map<String, MailThread> range = new LinkedHashMap<>();
                QueryBuilder<MailThreadRepresentation, Integer> placed = mRepresentationDao.queryBuilder();
                // The top thread has the greatest last id, so the range is everything from the
                // bottom's id up to the top's id, both ends included; the subquery limits it to
                // the account's threads.
                placed.where().eq(MailThreadRepresentation.COL_NAME_FOLDER_ID, mFolderId)
                        .and().le(MailThreadRepresentation.COL_NAME_LAST, top.getLastMessageId(mFolderId))
                        .and().ge(MailThreadRepresentation.COL_NAME_LAST, bottom.getLastMessageId(mFolderId))
                        .and().in(MailThreadRepresentation.COL_NAME_MAIL_THREAD, accountThreadIds());
                for (MailThreadRepresentation representation : placed.query()) {
                    MailThread thread = representation.getMailThread();
                    // Each thread reached through a representation is filled from its own row
                    // before it is keyed by its id.
                    mThreadDao.refresh(thread);
                    range.put(thread.getId(), thread);
                }
                List<String> ids = new ArrayList<>();
                for (MailThread thread : chunk) {
                    ids.add(thread.getId());
                }
                // Chunk threads already stored are added wherever they are placed, so the merger
                // finds them as stored rather than as new.
                for (MailThread thread : mThreadDao.queryBuilder().where()
                        .eq(MailThread.COL_NAME_ACCOUNT, mAccount).and().in(MailThread._ID, ids).query()) {
                    range.put(thread.getId(), thread);
                }
                List<MailThread> result = new ArrayList<>(range.values());
                // Sorted with the same comparator the chunk uses, so the merger can walk both
                // lists in step.
                Collections.sort(result, getComparator());
                return result;
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public boolean hasElement(MailThread serverElement) {
            return false;
        }

        @Override
        public void onElementAdded(MailThread serverElement, int position) {
            try {
                // The account is set before create, so the new row is matched by accountThreadIds
                // in later queries.
                serverElement.setAccountName(mAccount);
                mThreadDao.create(serverElement);
            } catch (SQLException e) {
                throw new IllegalStateException("Can't add thread " + serverElement, e);
            }
            // Runs after create, so the thread row exists when its representations are merged
            // against it.
            mergeRepresentations(serverElement);
        }

        @Override
        public void onElementChanged(MailThread serverElement, MailThread storedElement, int position) {
            // The stored row's generated id lets the server copy stand for that row; only the
            // representations are merged, and the thread row itself is not updated here.
            serverElement.setGeneratedId(storedElement.getGeneratedId());
            serverElement.setAccountName(mAccount);
            mergeRepresentations(serverElement);
        }

        /**
         * Threads are equal by id, so their representations may still differ.
         */
        @Override
        public void onElementNotChanged(MailThread serverElement, MailThread storedElement, int position) {
            onElementChanged(serverElement, storedElement, position);
        }

        @Override
        public void onElementsDeleted(List<MailThread> storedElements, int position) {
            // Each thread gone from the chunk loses its place in this folder; its row goes only if
            // it has no place in any other folder.
            for (MailThread thread : storedElements) {
                leaveFolder(thread);
            }
        }

        @Override
        public int removeTop(MailThread top) {
            // A null top removes every place of the account's threads in this folder.
            return removePlaced(top == null ? null : top.getLastMessageId(mFolderId), true);
        }

        @Override
        public int removeBottom(MailThread bottom) {
            return removePlaced(bottom == null ? null : bottom.getLastMessageId(mFolderId), false);
        }

        @Override
        public long getWholeDatasetSize() {
            try {
                // Counts the places in this folder held by the account's threads.
                return mRepresentationDao.queryBuilder().where()
                        .eq(MailThreadRepresentation.COL_NAME_FOLDER_ID, mFolderId)
                        .and().in(MailThreadRepresentation.COL_NAME_MAIL_THREAD, accountThreadIds())
                        .countOf();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }

        private void mergeRepresentations(MailThread serverThread) {
            List<MergeThreadRepresentationDelegate.RepresentationWrapper> wrappers = new ArrayList<>();
            for (MailThreadRepresentation representation : serverThread.getMailThreadRepresentations()) {
                // Points each representation back at the server thread, whose generated id has
                // been set by create or by onElementChanged.
                representation.setMailThread(serverThread);
                wrappers.add(new MergeThreadRepresentationDelegate.RepresentationWrapper(representation));
            }
            MergeThreadRepresentationDelegate delegate = new MergeThreadRepresentationDelegate(mRepresentationDao,
                    mThreadDao, mMessageDao, mAccount, serverThread);
            // The wrappers are sorted with the representation delegate's own comparator before the
            // merge, matching the order that delegate uses.
            Collections.sort(wrappers, delegate.getComparator());
            new ContentMerger<>(true, true, delegate).merge(wrappers);
        }

        /**
         * Takes the threads placed before (newer than) or after (older than) the given last
         * message out of the folder; all of them for null.
         */
        private int removePlaced(String lastMessageId, boolean newer) {
            try {
                QueryBuilder<MailThreadRepresentation, Integer> placed = mRepresentationDao.queryBuilder();
                Where<MailThreadRepresentation, Integer> where = placed.where()
                        .eq(MailThreadRepresentation.COL_NAME_FOLDER_ID, mFolderId)
                        .and().in(MailThreadRepresentation.COL_NAME_MAIL_THREAD, accountThreadIds());
                if (lastMessageId != null) {
                    // Greater ids come first in the list order, so "newer" means greater than the
                    // given id and "older" means less; the id itself is kept.
                    if (newer) {
                        where.and().gt(MailThreadRepresentation.COL_NAME_LAST, lastMessageId);
                    } else {
                        where.and().lt(MailThreadRepresentation.COL_NAME_LAST, lastMessageId);
                    }
                }
                int removed = 0;
                // Each matching place is taken out through leaveFolder, and the count is the
                // number of places found.
                for (MailThreadRepresentation representation : placed.query()) {
                    mThreadDao.refresh(representation.getMailThread());
                    leaveFolder(representation.getMailThread());
                    removed++;
                }
                return removed;
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }

        private void leaveFolder(MailThread thread) {
            try {
                QueryBuilder<MailThreadRepresentation, Integer> place = mRepresentationDao.queryBuilder();
                place.where().eq(MailThreadRepresentation.COL_NAME_MAIL_THREAD, thread.getGeneratedId())
                        .and().eq(MailThreadRepresentation.COL_NAME_FOLDER_ID, mFolderId);
                // This folder's places are deleted first, then the places left in all folders are
                // counted: a thread placed in two folders keeps its row after leaving one, while a
                // thread with a count of 0 is deleted.
                mRepresentationDao.delete(place.query());
                long left = mRepresentationDao.queryBuilder().where()
                        .eq(MailThreadRepresentation.COL_NAME_MAIL_THREAD, thread.getGeneratedId()).countOf();
                if (left == 0) {
                    mThreadDao.deleteById(thread.getGeneratedId());
                }
            } catch (SQLException e) {
                throw new IllegalStateException("Can't take thread " + thread + " out of folder " + mFolderId, e);
            }
        }

        private QueryBuilder<MailThread, Integer> accountThreadIds() throws SQLException {
            // Selects only the id column, so the builder can serve as an IN subquery of the
            // account's threads.
            QueryBuilder<MailThread, Integer> threads = mThreadDao.queryBuilder().selectColumns(MailThread.COL_NAME_ID);
            threads.where().eq(MailThread.COL_NAME_ACCOUNT, mAccount);
            return threads;
        }
    }
}
