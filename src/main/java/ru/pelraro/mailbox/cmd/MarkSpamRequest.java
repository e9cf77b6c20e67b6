/*
 * Change request that marks mails as spam. The constructor queues a select command for mails
 * carrying change flag 2 whose mFolder equals MailBoxFolder.FOLDER_ID_SPAM. createServerCommand
 * builds the transport's mark-spam command for a set of ids. addFlagCommand queues clearing flag 2
 * on those ids.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.SelectChangedMailsCommand;
import ru.pelraro.mailbox.cmd.database.SetMessagesFlagCommand;
import ru.pelraro.mailbox.cmd.server.ChangeMailsRequest;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

public class MarkSpamRequest extends ChangeMailsRequest<Command<?, ? extends CommandStatus<?>>> {

    public MarkSpamRequest(Context context, MailboxContext mailboxContext, boolean byUser) {
        super(context, mailboxContext, byUser);

        SelectChangedMailsCommand.Params selectMailsParams =
                new SelectChangedMailsCommand.Params(getMailboxContext(), 2);
        addCommand(new SelectChangedMailsCommandFromSpam(getContext(), selectMailsParams));
    }

    @Override
    protected Command<?, ? extends CommandStatus<?>> createServerCommand(String... ids) {
        // The concrete server command comes from the transport in the mailbox context.
        return getMailboxContext().getTransport().createMarkSpamCommand(getContext(), getMailboxContext(), ids);
    }

    @Override
    protected void addFlagCommand(String[] ids) {
        // Clears flag 2 on the given ids.
        SetMessagesFlagCommand.FlagParams params = SetMessagesFlagCommand.FlagParams.clearFlag(getMailboxContext(),2,ids);
        addCommand(new SetMessagesFlagCommand(getContext(), params));
    }

    static class SelectChangedMailsCommandFromSpam extends SelectChangedMailsCommand {

        public SelectChangedMailsCommandFromSpam(Context context, Params params) {
            super(context, params);
        }

        @Override
        protected void addExtraFilter(Where<MailMessage, Integer> where) throws SQLException {
            where.and().eq("mFolder", MailBoxFolder.FOLDER_ID_SPAM);
        }

    }

}
