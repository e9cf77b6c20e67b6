package ru.pelraro.mailbox.cmd.database.metathreads;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MetaThread;

/**
 * Clears meta threads when the list shows messages rather than threads: the meta threads' and
 * their folders' counters drop to zero, the folders' messages go to the trash, and each folder
 * keeps its meta thread's time as its move time, so the sync moves the folder's messages up to
 * that time on the server too. The count is the number of messages moved.
 */
public class ClearMetaThreadsDbCmd extends DatabaseCommand<MetaThreadsParams, MetaThread, Integer> {

    private static final long TRASH_FOLDER_ID = MailBoxFolder.FOLDER_ID_TRASH;

    public ClearMetaThreadsDbCmd(Context context, MetaThreadsParams params) {
        super(context, MetaThread.class, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MetaThread, Integer> request(Dao<MetaThread, Integer> dao) throws SQLException {
        String account = getParams().getAccount();
        List<Long> folderIds = getParams().getFolderIds();

        UpdateBuilder<MetaThread, Integer> updateMeta = dao.updateBuilder();
        updateMeta.where().eq(MetaThread.COL_NAME_ACCOUNT, account).and().in(MetaThread.COL_NAME_FOLDER_ID, folderIds);
        updateMeta.updateColumnValue(MetaThread.COL_NAME_UNREAD_COUNT, 0);
        updateMeta.updateColumnValue(MetaThread.COL_NAME_NEW_EMAILS_COUNT, 0);
        updateMeta.updateColumnValue(MetaThread.COL_NAME_MESSAGES_COUNT, 0);
        updateMeta.update();

        Dao<MailBoxFolder, Integer> folderDao = getDao(MailBoxFolder.class);
        for (int i = 0; i < folderIds.size(); i++) {
            UpdateBuilder<MailBoxFolder, Integer> updateFolder = folderDao.updateBuilder();
            updateFolder.where().eq(MailBoxFolder.COL_NAME_ACCOUNT, account).and().eq(MailBoxFolder._ID, folderIds.get(i));
            updateFolder.updateColumnValue(MailBoxFolder.COL_NAME_MESSAGES_COUNT, 0);
            updateFolder.updateColumnValue(MailBoxFolder.COL_NAME_UNREAD_COUNT, 0);
            updateFolder.updateColumnValue(MailBoxFolder.COL_NAME_MOVE_TIME, getParams().getMoveTimes().get(i));
            updateFolder.update();
        }

        UpdateBuilder<MailMessage, Integer> moveMessages = this.<MailMessage, Integer>getDao(MailMessage.class).updateBuilder();
        moveMessages.where().eq(MailMessage.COL_NAME_ACCOUNT, account).and().in(MailMessage.COL_NAME_FOLDER, folderIds);
        moveMessages.updateColumnValue(MailMessage.COL_NAME_FOLDER, TRASH_FOLDER_ID);
        return new AsyncDbHandler.CommonResponse<MetaThread, Integer>(moveMessages.update());
    }
}
