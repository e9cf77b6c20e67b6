/*
 * Flag sync request for unsubscribing. Its constructor queues a selection of changed mails for the
 * mailbox context, and its hooks supply the flag-clearing step and the server command. The
 * unsubscribe command itself comes from the account's transport, so its form depends on that
 * transport. forFilters is only passed on to SyncFlagRequest.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.database.SelectChangedMailsCommand;
import ru.pelraro.mailbox.cmd.database.SetMessagesFlagCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.SyncFlagRequest;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Flag request that selects changed mails with flag 8 and clears flag 8 on the given ids before
 * unsubscribing, as the other change requests clear theirs.
 */
@LogConfig(logLevel = Level.D, logTag = "SyncUnsubscribeMessageRequest")
public class UnsubscribeMessageRequest extends SyncFlagRequest<Command<?, ? extends CommandStatus<?>>> {

    private static final Log LOG = Log.getLog(UnsubscribeMessageRequest.class);

    public UnsubscribeMessageRequest(Context context, MailboxContext mailboxContext, boolean forFilters) {
        super(context, mailboxContext, forFilters);
        addCommand(new SelectChangedMailsCommand(context,
                new SelectChangedMailsCommand.Params(getMailboxContext(), 8)));
    }

    @Override
    protected void addSetFlagCommand(String[] ids) {
        // Uses the same flag value as the selection in the constructor; changing one without the
        // other would clear a different flag from the one selected.
        SetMessagesFlagCommand.FlagParams flagParams =
                SetMessagesFlagCommand.FlagParams.clearFlag(getMailboxContext(), 8, ids);
        addCommand(new SetMessagesFlagCommand(getContext(), flagParams));
    }

    @Override
    protected Command<?, ? extends CommandStatus<?>> createUnsubscribeCommand(String... ids) {
        return getMailboxContext().getTransport().createUnsubscribeCommand(getContext(), getMailboxContext(), ids);
    }
}
