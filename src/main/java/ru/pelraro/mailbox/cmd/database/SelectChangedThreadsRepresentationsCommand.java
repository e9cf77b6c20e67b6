/*
 * Selects one account's thread representations that carry pending changes, skipping the drafts,
 * spam, trash and archive folders and folder id -1. An IN subquery keeps only representations
 * whose mail_thread is the id of one of that account's threads. A raw EXISTS clause also requires
 * that the representation's folder still hold messages of that thread. The raw clause is built
 * once into THREADS_SUBQUERY with table and column names filled in, and the account id is put into
 * it on each request.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

public class SelectChangedThreadsRepresentationsCommand extends DatabaseCommand<SelectChangedThreadsRepresentationsCommand.AccountParams, MailThreadRepresentation, Integer> {

    /**
     * accountId must be non-null, because equals and hashCode dereference it; two params are equal
     * exactly when their account ids are equal.
     */
    public static class AccountParams {
        private final String accountId;

        public AccountParams(String accountId) {
            this.accountId = accountId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AccountParams params = (AccountParams) o;

            return accountId.equals(params.accountId);
        }

        @Override
        public int hashCode() {
            return accountId.hashCode();
        }
    }

    /**
     * Still holds the {params_acc_id} placeholder, which request fills in; String.replace replaces
     * every occurrence, so both uses inside the clause get the same account id.
     */
    private static final String THREADS_SUBQUERY = buildExistsSubquery();

    public SelectChangedThreadsRepresentationsCommand(Context context, AccountParams params) {
        super(context, MailThreadRepresentation.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> request(Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        // Doubling single quotes keeps the account id a valid SQL string literal inside the
        // template's quotes; for example, a'b is inserted as 'a''b'.
        List<MailThreadRepresentation> mailBoxFolders = dao.queryBuilder().where()
                .ne("changes", 0)
                .and().ne("folder_id", MailBoxFolder.FOLDER_ID_DRAFTS)
                .and().ne("folder_id", MailBoxFolder.FOLDER_ID_SPAM)
                .and().ne("folder_id", MailBoxFolder.FOLDER_ID_TRASH)
                .and().ne("folder_id", MailBoxFolder.FOLDER_ID_ARCHIVE)
                .and().ne("folder_id", -1L)
                .and().in("mail_thread", buildThreadIdQuery())
                .and().raw(THREADS_SUBQUERY.replace("{params_acc_id}", getParams().accountId.replace("'", "''")))
                .query();
        return new AsyncDbHandler.CommonResponse<>(mailBoxFolders, mailBoxFolders.size(), null);
    }

    /**
     * Builds, without running, a query that selects the id column of the account's threads;
     * request uses it as the IN subquery matched against the representations' mail_thread column.
     */
    private QueryBuilder<MailThread, String> buildThreadIdQuery() throws SQLException {
        final QueryBuilder<MailThread, String> queryBuilder = this.<MailThread, String>getDao(MailThread.class).queryBuilder();
        queryBuilder.selectColumns("id")
                .where().eq("account", getParams().accountId);
        return queryBuilder;
    }

    // Keeps only representations whose folder still holds messages of the same thread in the account
    private static String buildExistsSubquery() {
        // The inner group counts the account's messages per server thread id and folder, and that
        // folder must equal the representation's folder. The nested exists maps the
        // representation's local thread id (mail_thread.id) to the same thread's server id (_id),
        // so it can be compared with the message's mail_thread_id.
        return ("exists (" +
                "select *" +
                "     from (" +
                "      select {messages_thread_id}, {messages_folder_id}, count(*) as msg_count" +
                "       from {messages_table}" +
                "       where {messages_table}.{messages_acc_id} = '{params_acc_id}'" +
                "      group by {messages_thread_id}, {messages_folder_id}" +
                "    ) as s1" +
                "     where s1.msg_count > 0" +
                "     and s1.{messages_folder_id} = {reprs_table}.{reprs_folder_id}" +
                "     and exists (" +
                "      select {threads_bd_id}" +
                "       from {threads_table}" +
                "      where {threads_table}.{threads_bd_id} = {reprs_table}.{reprs_thread_id}" +
                "      and {threads_table}.{threads_server_id} = s1.{messages_thread_id}" +
                "      and {threads_table}.{threads_acc_id} = '{params_acc_id}'" +
                "    ))")
                .replace("{messages_table}", "mail_message")
                .replace("{messages_thread_id}", "mail_thread_id")
                .replace("{messages_folder_id}", "mFolder")
                .replace("{messages_acc_id}", "account")

                .replace("{threads_table}", "mail_thread")
                .replace("{threads_bd_id}", "id")
                .replace("{threads_server_id}", "_id")
                .replace("{threads_acc_id}", "account")

                .replace("{reprs_table}", "mail_thread_representation")
                .replace("{reprs_folder_id}", "folder_id")
                .replace("{reprs_thread_id}", "mail_thread");
    }
}
