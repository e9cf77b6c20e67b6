package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Merges a chunk of loaded messages of a container into the stored messages. By default the
 * container is a folder (its id is the container id); the response's object is the
 * {@link MergeChunkResult} with the log of what was stored. A subclass that makes its own merger
 * delegate keeps no log.
 */
public class MergeMailItems<ID> extends MergeChunkToDb<MergeMailItems.MailItemsParams<ID>, MailMessage, Integer> {

    private MailItemsMergerDelegate mDelegate;

    public MergeMailItems(Context context, MailItemsParams<ID> params) {
        super(context, MailMessage.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) {
        AsyncDbHandler.CommonResponse<MailMessage, Integer> merged = super.request(dao);
        Boolean intersected = merged.getObj();
        List<MergeLogEntry<MailMessage>> log = mDelegate == null
                ? Collections.<MergeLogEntry<MailMessage>>emptyList() : mDelegate.getMergeLog();
        MergeChunkResult<MailMessage> result = new MergeChunkResult<>(log, intersected);
        return new AsyncDbHandler.CommonResponse<MailMessage, Integer>(merged.getList(), merged.getCount(), result);
    }

    @Override
    protected ContentMerger.ContentMergerDelegate<MailMessage> createMergerDelegate(Dao<MailMessage, Integer> dao) {
        mDelegate = createMailItemsDelegate(dao);
        return mDelegate;
    }

    protected MailItemsMergerDelegate createMailItemsDelegate(Dao<MailMessage, Integer> dao) {
        final Object folderId = getParams().getContainerId();
        return new MailItemsMergerDelegate(dao, getContentDao(), getDao(MailThreadRepresentation.class),
                getDao(MailThread.class), getParams().getAccountName()) {
            @Override
            Where<MailMessage, Integer> buildSearchWhere() throws SQLException {
                return getDao().queryBuilder().where().eq(MailMessage.COL_NAME_FOLDER, folderId);
            }
        };
    }

    protected Dao<MailMessageContent, Integer> getContentDao() {
        return getDao(MailMessageContent.class);
    }

    /**
     * The loaded messages of a container, and where they sit in its whole list.
     */
    public static class MailItemsParams<ID> extends MergeChunkParams<MailMessage> {

        private final ID mContainerId;

        public MailItemsParams(List<MailMessage> items, LoadMailsParams<ID> loadParams, int offset) {
            super(items, loadParams, offset);
            mContainerId = loadParams.getContainerId();
        }

        public ID getContainerId() {
            return mContainerId;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && (mContainerId != null ? mContainerId.equals(((MailItemsParams<?>) o).mContainerId)
                    : ((MailItemsParams<?>) o).mContainerId == null);
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + (mContainerId != null ? mContainerId.hashCode() : 0);
        }
    }

    /**
     * The params of a merge of loaded messages.
     */
    public static class Params<ID> extends MailItemsParams<ID> {

        public Params(List<MailMessage> items, LoadMailsParams<ID> loadParams, int offset) {
            super(items, loadParams, offset);
        }
    }
}
