/*
 * Supplies collectEmails for the base class. It loads the account's messages in one folder whose
 * thread id is among the given ids, and gathers their sender addresses into a set. Params adds the
 * folder id to the base address params, and its equals and hashCode account for it.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Here the addresses are thread ids: the check runs over the senders of the threads' messages in
 * the current folder.
 */
public class GetEmailsInAddressbookByThreadsIds extends GetEmailsInAddressbookBase<GetEmailsInAddressbookByThreadsIds.Params> {

    public GetEmailsInAddressbookByThreadsIds(Context context, Params params) {
        super(context, params);
    }

    @Override
    @NonNull
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }

    @Override
    protected Set<String> collectEmails(Dao<MailMessage, Integer> dao, String... threadIds) throws SQLException {
        Set<String> allEmails = new HashSet<String>();
        // The cast to Object[] spreads the ids as separate IN values instead of passing the array
        // as one argument.
        List<MailMessage> mailMessages = dao.queryBuilder().where()
                .eq(MailMessage.COL_NAME_ACCOUNT, getParams().getAccount())
                .and().eq(MailMessage.COL_NAME_FOLDER, getParams().mFolderId)
                .and().in(MailMessage.COL_NAME_THREAD_ID, (Object[]) threadIds).query();
        for (MailMessage message : mailMessages) {
            // The set drops repeats. For example, five messages from two senders yield two
            // addresses.
            allEmails.add(getSenderAddress(message));
        }
        return allEmails;
    }

    public static class Params extends GetEmailsInAddressbookBase.AddressParams {
        private final long mFolderId;

        public Params(String account, long folderId, String... threadIds) {
            super(account, threadIds);
            mFolderId = folderId;
        }

        @Override
        public boolean equals(Object o) {
            // The folder id joins the equality test, so the same threads asked about in two
            // folders give unequal params.
            return super.equals(o) && mFolderId == ((Params) o).mFolderId;
        }

        @Override
        public int hashCode() {
            // The folder id is folded as in the other params: id 7 adds 7 to 31 times the base
            // hash.
            return 31 * super.hashCode() + (int) (mFolderId ^ (mFolderId >>> 32));
        }
    }
}
