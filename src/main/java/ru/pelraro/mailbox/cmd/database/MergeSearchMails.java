/*
 * Merges a chunk of mails found by a search using MailMessageMergerDelegate. It then builds a
 * result list in the order of the loaded mails. For each mail it looks up a stored row with the
 * same id and account. If found, the stored object replaces the loaded one after taking the loaded
 * author; otherwise the loaded mail is used as is. The result pairs that list with the boolean
 * from the merge.
 */
package ru.pelraro.mailbox.cmd.database;

import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.I, logTag = "MergeSearchMails")
public class MergeSearchMails extends MergeChunkToDb<MergeChunkToDb.MergeChunkParams<MailMessage>, MailMessage, Integer> {

    private static final Log LOG = Log.getLog(MergeSearchMails.class);

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        return commandContext.getSingleCommandExecutor("DATABASE");
    }

    @Override
    protected ContentMerger.ContentMergerDelegate<MailMessage> createMergerDelegate(Dao<MailMessage, Integer> dao) {
        return new MailMessageMergerDelegate(dao);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) {
        final AsyncDbHandler.CommonResponse<MailMessage, Integer> response = super.request(dao);
        // The extra object of the parent's response is cast and unboxed, so a null there would
        // throw NullPointerException.
        final boolean hasIntersectionWithIndex = (Boolean) response.getObj();
        // This walks the original params list in its given order, not the sorted copy the merge
        // worked on.
        final List<MailMessage> loadedMessages = getParams().getItems();
        final List<MailMessage> mails = new ArrayList<MailMessage>();
        for (MailMessage mail : loadedMessages) {
            // Each loaded mail costs one separate database query.
            MailMessage messageInDb = findMessage(mail.getId(), mail.getAccountName());
            if (messageInDb == null) {
                mails.add(mail);
            } else {
                LOG.d("MailMessage found in DB, id = " + mail.getId() + ", account = " + mail.getAccountName());
                // Only the author is taken from the loaded mail; every other field of the returned
                // object comes from the stored row.
                messageInDb.setAuthor(mail.getAuthor());
                mails.add(messageInDb);
            }
        }
        return new AsyncDbHandler.CommonResponse<MailMessage, Integer>(new MergeSearchResult(hasIntersectionWithIndex, mails));
    }

    /**
     * Returns the first row matching both id and account. An SQLException is only logged and
     * yields null, so the mail is then treated as not stored.
     */
    private MailMessage findMessage(String messageId, String accountName) {
        Dao<MailMessage, Integer> dao = getDao(MailMessage.class);
        MailMessage messageInDb = null;
        try {
            messageInDb = dao.queryBuilder()
                    .where().eq("_id", messageId).and()
                    .eq("account", accountName)
                    .queryForFirst();
        } catch (SQLException e) {
            LOG.e("SQLException", e);
        }
        return messageInDb;
    }

    protected MergeSearchMails() {
        super(null, null, null);
    }

    /**
     * Holds the merge flag, under the name found, together with the assembled mail list.
     */
    public static class MergeSearchResult {

        private final boolean found;
        private final List<MailMessage> messages;

        public MergeSearchResult(boolean hasIntersectionWithIndex, List<MailMessage> loadedMessages) {
            found = hasIntersectionWithIndex;
            messages = loadedMessages;
        }

    }
}
