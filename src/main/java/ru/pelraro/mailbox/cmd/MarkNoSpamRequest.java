/*
 * Change request that takes mails out of spam. The constructor queues a select command for mails
 * carrying change flag 2 whose mFolder is 0L. createServerCommand builds the transport's
 * mark-no-spam command for a set of ids. addFlagCommand queues a database command clearing flag 2
 * on those ids. Several steps log at debug level so the flow can be followed.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.SelectChangedMailsCommand;
import ru.pelraro.mailbox.cmd.database.SetMessagesFlagCommand;
import ru.pelraro.mailbox.cmd.server.ChangeMailsRequest;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "MarkNoSpamRequest")
public class MarkNoSpamRequest extends ChangeMailsRequest<Command<?, ? extends CommandStatus<?>>> {

    private static final Log log = Log.getLog(MarkNoSpamRequest.class);

    public MarkNoSpamRequest(Context context, MailboxContext mailboxContext, boolean byUser) {
        super(context, mailboxContext, byUser);

        SelectChangedMailsCommand.Params selectMailsParams =
                new SelectChangedMailsCommand.Params(getMailboxContext(), 2);
        addCommand(new SelectChangedMailsCommandFromNoSpam(getContext(), selectMailsParams));
        log.d("MarkNoSpamRequest");
    }

    @Override
    protected Command<?, ? extends CommandStatus<?>> createServerCommand(String... ids) {
        // The transport in the mailbox context decides which concrete command is sent to the
        // server.
        return getMailboxContext().getTransport().createMarkNoSpamCommand(getContext(), getMailboxContext(), ids);
    }

    @Override
    protected void addFlagCommand(String[] ids) {
        // Clears flag 2 on the given ids.
        SetMessagesFlagCommand.FlagParams params = SetMessagesFlagCommand.FlagParams.clearFlag(getMailboxContext(),2,ids);
        addCommand(new SetMessagesFlagCommand(getContext(), params));
    }

    /**
     * Select command narrowed to one folder, with its execution result logged.
     */
    static class SelectChangedMailsCommandFromNoSpam extends SelectChangedMailsCommand {

        public SelectChangedMailsCommandFromNoSpam(Context context, Params params) {
            super(context, params);
        }

        @Override
        protected void addExtraFilter(Where<MailMessage, Integer> where) throws SQLException {
            where.and().eq("mFolder", 0L);
        }

        @Override
        protected AsyncDbHandler.CommonResponse<MailMessage, Integer> onExecute(CommandContext context) {
            // Runs the base select unchanged and only logs the response before returning it.
            AsyncDbHandler.CommonResponse<MailMessage, Integer> response = super.onExecute(context);
            log.d("SelectChangedMailsCommandFromNoSpam onExecute() " + response);
            return response;
        }
    }

}
