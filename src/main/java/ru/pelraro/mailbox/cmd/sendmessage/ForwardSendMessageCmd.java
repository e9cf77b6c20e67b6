package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Sends a forward; the forwarded message is then marked forwarded.
 */
public class ForwardSendMessageCmd extends CommandConfig {

    public ForwardSendMessageCmd(Context context, MailboxContext mailboxContext, SendMailParameters params) {
        super(context, mailboxContext, params);
    }

    /**
     * The forwarded message's parameters are asked for first: the server's copy of the message
     * (its id and its files) is what the new files go under and what is sent, so its files are
     * not uploaded again.
     */
    @Override
    protected void prepareCommands() {
        addMailParamsCommand();
    }

    @Override
    DatabaseCommand<AccountIdParams<String>, MailMessage, String> createSetForwardFlagCmd(SendMailParameters p) {
        return new SetForwardFlag(mContext, new AccountIdParams<>(p.getSendingModeMessageId(), getLogin()));
    }

    /**
     * Marks a stored message of an account forwarded; the count is the number of messages marked.
     */
    public static class SetForwardFlag extends DatabaseCommand<AccountIdParams<String>, MailMessage, String> {

        public SetForwardFlag(Context context, AccountIdParams<String> message) {
            super(context, MailMessage.class, message);
        }

        @NonNull
        @Override
        protected CommandExecutor selectCodeExecutor(CommandContext context) {
            return context.getSingleCommandExecutor("DATABASE");
        }

        @Override
        public AsyncDbHandler.CommonResponse<MailMessage, String> request(Dao<MailMessage, String> dao) throws SQLException {
            return new AsyncDbHandler.CommonResponse<MailMessage, String>(
                    setFlag(dao, getParams(), MailMessage.COL_NAME_FORWARDED));
        }

        static int setFlag(Dao<MailMessage, String> dao, AccountIdParams<String> message, String flagColumn) throws SQLException {
            UpdateBuilder<MailMessage, String> update = dao.updateBuilder();
            update.updateColumnValue(flagColumn, true);
            update.where().eq(MailMessage._ID, message.getId()).and().eq(MailMessage.COL_NAME_ACCOUNT, message.getAccount());
            return update.update();
        }
    }
}
