package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Merges a chunk of loaded messages of one thread (the container id is the thread id) into the
 * stored messages of that thread.
 */
public class MergeThreadMessages extends MergeMailItems<String> {

    public MergeThreadMessages(Context context, MailItemsParams<String> params) {
        super(context, params);
    }

    @Override
    protected MailItemsMergerDelegate createMailItemsDelegate(Dao<MailMessage, Integer> dao) {
        final String threadId = getParams().getContainerId();
        return new MailItemsMergerDelegate(dao, getContentDao(), getDao(MailThreadRepresentation.class),
                getDao(MailThread.class), getParams().getAccountName()) {
            @Override
            Where<MailMessage, Integer> buildSearchWhere() throws SQLException {
                return getDao().queryBuilder().where().eq(MailMessage.COL_NAME_THREAD_ID, threadId);
            }
        };
    }
}
