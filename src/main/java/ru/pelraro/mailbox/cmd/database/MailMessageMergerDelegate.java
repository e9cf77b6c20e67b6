package ru.pelraro.mailbox.cmd.database;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Stores messages a server search found: a message not stored yet is added, a stored one takes
 * the found values. A search result is no whole range of a folder, so no stored message is
 * deleted because the search did not find it.
 */
public class MailMessageMergerDelegate extends ContentMerger.ContentMergerDelegate<MailMessage> {

    private final Dao<MailMessage, Integer> mDao;

    public MailMessageMergerDelegate(Dao<MailMessage, Integer> dao) {
        super(MailItemsMergerDelegate.NEWEST_FIRST);
        mDao = dao;
    }

    @Override
    public List<MailMessage> getCorrespondingRange(MailMessage top, MailMessage bottom, List<MailMessage> chunk) {
        try {
            return mDao.queryBuilder().orderBy(MailMessage._ID, false).where()
                    .eq(MailMessage.COL_NAME_ACCOUNT, top.getAccountName())
                    .and().in(MailMessage._ID, MailMessage.extractIds(chunk))
                    .query();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean hasElement(MailMessage serverElement) {
        return false;
    }

    @Override
    public void onElementChanged(MailMessage serverElement, MailMessage storedElement, int position) {
        serverElement.setGeneratedId(storedElement.getGeneratedId());
        try {
            mDao.update(serverElement);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onElementAdded(MailMessage serverElement, int position) {
        try {
            mDao.create(serverElement);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int removeTop(MailMessage top) {
        return 0;
    }

    @Override
    public int removeBottom(MailMessage bottom) {
        return 0;
    }

    @Override
    public long getWholeDatasetSize() {
        try {
            return mDao.countOf();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
