/*
 * Rewrites stored message ids after their messages moved on the server, so that each id reflects
 * its new folder and UID. It queries the account's rows for the given ids and parses each id into
 * a locator. When the UidMap knows a new location, the row is updated with the new id. The
 * response carries the ids in query order, new ones where retraced and the old ones otherwise.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.I, logTag = "RetraceImapMessagesUidsDbCmd")
class RetraceImapMessagesUidsDbCmd extends DatabaseCommand<RetraceImapMessagesUidsDbCmd.RetraceParams, MailMessage, Integer> {

    private final static Log LOG = Log.getLog(RetraceImapMessagesUidsDbCmd.class);

    public RetraceImapMessagesUidsDbCmd(Context context, RetraceParams params) {
        super(context, MailMessage.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        ImapValuesConverter converter = new ImapValuesConverter();
        // Filters by both account and id; requested ids with no stored row are simply absent from
        // the response.
        List<MailMessage> records = dao.queryBuilder().where()
                .eq("account", getParams().account).and()
                .in("_id", (Object[]) getParams().messageIds).query();
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < records.size(); ++i) {
            MailMessage message = records.get(i);
            String oldId = message.getId();
            MessageLocator params = converter.parseId(message.getId());
            // A null lookup means no new location was recorded for this message, so the row is
            // left as it is.
            MessageLocator newParams = getParams().uidMapper.lookup(params);
            if (newParams != null) {
                String newId = converter.formatId(newParams);

                // For example, an id parsed to folder A and UID 7, mapped to folder B and UID 12,
                // is reformatted from the B/12 locator and saved.
                message.setId(newId);
                dao.update(message);

                LOG.i("Message retraced: " + oldId + " > " + message.getId());
            }
            result.add(message.getId());
        }
        // The response holds id strings rather than message objects, one per row found, in the
        // order the query returned them.
        return new AsyncDbHandler.CommonResponse<MailMessage, Integer>(result.toArray(new String[result.size()]));
    }

    /**
     * Parameters for one retrace. The id array is copied on construction while the UidMap is kept
     * by reference, and equals and hashCode are null-tolerant, comparing the ids by content.
     */
    public static class RetraceParams {
        private final UidMap uidMapper;
        private final String account;
        private final String[] messageIds;

        @SuppressWarnings("PMD.ArrayIsStoredDirectly")
        public RetraceParams(UidMap uidMapper, String account, String[] messageIds) {
            this.uidMapper = uidMapper;
            this.account = account;
            this.messageIds = Arrays.copyOf(messageIds, messageIds.length);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            RetraceParams that = (RetraceParams) o;

            if (uidMapper != null ? !uidMapper.equals(that.uidMapper) : that.uidMapper != null) return false;
            if (account != null ? !account.equals(that.account) : that.account != null) return false;
            return Arrays.equals(messageIds, that.messageIds);

        }

        @Override
        public int hashCode() {
            int result = uidMapper != null ? uidMapper.hashCode() : 0;
            result = 31 * result + (account != null ? account.hashCode() : 0);
            result = 31 * result + (messageIds != null ? Arrays.hashCode(messageIds) : 0);
            return result;
        }
    }
}
