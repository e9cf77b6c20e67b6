/*
 * Sends a reply through the CommandConfig send flow and supplies the database step that flags the
 * answered message. The nested command updates the stored message whose id is the sending-mode
 * message id and whose account is the current login. It does so through the forward command's
 * shared flag update, with the replied column in place of the forwarded one.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Sends a reply; the message replied to is then marked replied.
 */
public class ReplySendMessageCmd extends CommandConfig {

    public ReplySendMessageCmd(Context context, MailboxContext mailboxContext, SendMailParameters params) {
        super(context, mailboxContext, params);
    }

    /**
     * Despite the hook's name, here it returns the replied-flag command. The id and the login
     * together pick the row, so a message with the same id in another account is not changed.
     */
    @Override
    DatabaseCommand<AccountIdParams<String>, MailMessage, String> createSetForwardFlagCmd(SendMailParameters p) {
        return new SetRepliedFlag(mContext, new AccountIdParams<>(p.getSendingModeMessageId(), getLogin()));
    }

    /**
     * Marks a stored message of an account replied; the count is the number of messages marked.
     */
    private static class SetRepliedFlag extends DatabaseCommand<AccountIdParams<String>, MailMessage, String> {

        SetRepliedFlag(Context context, AccountIdParams<String> message) {
            super(context, MailMessage.class, message);
        }

        @NonNull
        @Override
        protected CommandExecutor selectCodeExecutor(CommandContext context) {
            // Runs on the DATABASE single executor, like the forward flag command.
            return context.getSingleCommandExecutor("DATABASE");
        }

        @Override
        public AsyncDbHandler.CommonResponse<MailMessage, String> request(Dao<MailMessage, String> dao) throws SQLException {
            // Sets the replied column to true where both id and account match. The count is the
            // number of rows updated, 0 when the message is not stored locally.
            return new AsyncDbHandler.CommonResponse<MailMessage, String>(
                    ForwardSendMessageCmd.SetForwardFlag.setFlag(dao, getParams(), MailMessage.COL_NAME_REPLIED));
        }
    }
}
