/*
 * Acts as the delegate through which ContentMerger reads and writes an account's stored folders,
 * one chunk of server folders at a time. onMergeStarted records whether the account row exists,
 * and onElementAdded relies on that flag, so a merge must start with onMergeStarted. Stored
 * folders are fetched in ascending server id between a chunk's top and bottom, which matches the
 * comparator given to the superclass. Matches are overwritten by the server's data. Stored folders
 * outside the chunk bounds can be removed with removeTop and removeBottom, each deletion taking
 * the folder's messages along. Every SQLException is rethrown as IllegalStateException.
 */
package ru.pelraro.mailbox.cmd.database;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Comparator;
import java.util.List;

import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Stores an account's folders from the server, in the order of their server ids. A stored folder
 * takes the server's name, place and counters, but keeps its counters while a local move (the
 * message count) or mark (the unread count) waits to be synced. A folder gone from the server is
 * deleted with its messages. Folders of an account that is no longer stored are not added.
 */
@LogConfig(logLevel = Level.D, logTag = "FolderMergerDelegate")
public class FolderMergerDelegate extends ContentMerger.ContentMergerDelegate<MailBoxFolder> {

    private static final Log LOG = Log.getLog(FolderMergerDelegate.class);

    /**
     * This order must agree with the ascending _ID order used in getCorrespondingRange, or the
     * merger would pair the wrong folders.
     */
    private static final Comparator<MailBoxFolder> BY_SERVER_ID = new Comparator<MailBoxFolder>() {
        @Override
        public int compare(MailBoxFolder lhs, MailBoxFolder rhs) {
            return lhs.getId().compareTo(rhs.getId());
        }
    };

    private final DatabaseCommand<?, ?, ?> mCommand;
    private final Dao<MailBoxFolder, Integer> mDao;
    private final Dao<MailboxProfile, String> mAccountDao;
    private final String mAccount;
    /**
     * The flag is refreshed at the start of every merge and stays false until the first one
     * starts.
     */
    private boolean mAccountStored;

    public FolderMergerDelegate(DatabaseCommand<?, ?, ?> command, Dao<MailBoxFolder, Integer> dao,
                                Dao<MailboxProfile, String> accountDao, String account) {
        super(BY_SERVER_ID);
        mCommand = command;
        mDao = dao;
        mAccountDao = accountDao;
        mAccount = account;
    }

    @Override
    public void onMergeStarted(List<MailBoxFolder> chunk) {
        try {
            // Wrapping is needed because this override declares no checked exception, so the
            // SQLException can't pass through.
            mAccountStored = mAccountDao.idExists(mAccount);
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to look up account " + mAccount, e);
        }
    }

    @Override
    public List<MailBoxFolder> getCorrespondingRange(MailBoxFolder top, MailBoxFolder bottom, List<MailBoxFolder> chunk) {
        try {
            // BETWEEN includes both ends and needs top's id to be no greater than bottom's. For
            // example, top 3 and bottom 10 return the stored folders 3 through 10 in ascending
            // order.
            return mDao.queryBuilder().orderBy(MailBoxFolder._ID, true).where()
                    .eq(MailBoxFolder.COL_NAME_ACCOUNT, mAccount)
                    .and().between(MailBoxFolder._ID, top.getId(), bottom.getId())
                    .query();
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to read the folders of " + mAccount, e);
        }
    }

    @Override
    public boolean hasElement(MailBoxFolder serverElement) {
        try {
            // Existence is tested by counting rows, so no folder object is loaded.
            return mDao.queryBuilder().where()
                    .eq(MailBoxFolder.COL_NAME_ACCOUNT, mAccount)
                    .and().eq(MailBoxFolder._ID, serverElement.getId())
                    .countOf() > 0;
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to read the folders of " + mAccount, e);
        }
    }

    @Override
    public void onElementAdded(MailBoxFolder added, int position) {
        // This covers an account removed while its folders were loading: the folder is skipped
        // with a warning instead of being inserted.
        if (!mAccountStored) {
            LOG.w("Account " + mAccount + " is not stored, folder " + added.getId() + " is not added");
            return;
        }
        // The server copy carries no owner, so the account is set before the insert.
        added.setAccountName(mAccount);
        try {
            mDao.create(added);
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to add folder " + added.getId(), e);
        }
    }

    @Override
    public void onElementChanged(MailBoxFolder origin, MailBoxFolder synced, int position) {
        // The server copy is origin and the stored row is synced. Server fields are copied onto
        // the stored object, so its local times survive the update. For example, a nonzero local
        // move time keeps both counters, while only a nonzero mark time takes the server's message
        // count but keeps the unread count.
        synced.setName(origin.getName());
        synced.setFullName(origin.getFullName());
        synced.setIndex(origin.getIndex());
        synced.setParentId(origin.getParentId());
        synced.setSubFolder(origin.isSubFolder());
        synced.setAccessType(origin.getAccessType());
        synced.setIsSystem(origin.isSystem());
        synced.setCollectorId(origin.getCollectorId());
        if (synced.getLocalMoveTime() == 0) {
            synced.setMessagesCount(origin.getMessagesCount());
        }
        if (synced.getLocalMoveTime() == 0 && synced.getLocalMarkTime() == 0) {
            synced.setUnreadMessagesCount(origin.getUnreadMessagesCount());
        }
        try {
            mDao.update(synced);
            // the stored folder took the new counters: whoever counts the unread mail hears of it
            if (mDao.getObjectCache() != null) {
                mDao.getObjectCache().put(MailBoxFolder.class, mDao.extractId(synced), synced);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to update folder " + synced.getId(), e);
        }
    }

    @Override
    public void onElementsDeleted(List<MailBoxFolder> storedElements, int position) {
        try {
            // The first failing folder stops the loop, and the folders deleted before it stay
            // deleted.
            for (MailBoxFolder folder : storedElements) {
                delete(folder);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to delete the folders of " + mAccount, e);
        }
    }

    @Override
    public int removeTop(MailBoxFolder top) {
        // Deletes the stored folders whose ids are below top; removeBottom deletes those above
        // bottom.
        return removeOutside(top, true);
    }

    @Override
    public int removeBottom(MailBoxFolder bottom) {
        return removeOutside(bottom, false);
    }

    @Override
    public long getWholeDatasetSize() {
        try {
            return mDao.queryBuilder().where().eq(MailBoxFolder.COL_NAME_ACCOUNT, mAccount).countOf();
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to count the folders of " + mAccount, e);
        }
    }

    private int removeOutside(MailBoxFolder bound, boolean before) {
        try {
            Where<MailBoxFolder, Integer> where = mDao.queryBuilder().where().eq(MailBoxFolder.COL_NAME_ACCOUNT, mAccount);
            // A null bound removes every stored folder of the account.
            if (bound != null) {
                where.and();
                if (before) {
                    where.lt(MailBoxFolder._ID, bound.getId());
                } else {
                    where.gt(MailBoxFolder._ID, bound.getId());
                }
            }
            int removed = 0;
            // Each folder is deleted one by one through delete, so its messages go with it.
            for (MailBoxFolder folder : where.query()) {
                removed += delete(folder);
            }
            // The total counts folder rows only; the deleted messages are only logged.
            return removed;
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to delete the folders of " + mAccount, e);
        }
    }

    /**
     * Deletes the folder with the messages stored in it.
     */
    private int delete(MailBoxFolder folder) throws SQLException {
        // The message DAO is borrowed from the owning command. The messages are deleted before
        // their folder.
        DeleteBuilder<MailMessage, Integer> messages = mCommand.<MailMessage, Integer>getDao(MailMessage.class).deleteBuilder();
        messages.where().eq(MailMessage.COL_NAME_ACCOUNT, mAccount)
                .and().eq(MailMessage.COL_NAME_FOLDER, folder.getId());
        int deletedMessages = messages.delete();
        int deleted = mDao.delete(folder);
        LOG.d("Folder " + folder.getId() + " of " + mAccount + " deleted with " + deletedMessages + " messages");
        return deleted;
    }
}
