/*
 * Updates an existing mail filter on top of FilterExistenceCommand by queuing an
 * UpdateFilterCommand after whatever the parent constructor adds. Once that update succeeds, the
 * id from its result is kept for getFilterId and a FilterSyncCommand is appended.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.cmd.server.AddFilterCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.cmd.server.UpdateFilterCommand;
import ru.pelraro.mailbox.content.MailboxContext;

public class UpdateFilterCommandWrapper extends FilterExistenceCommand {

    private String filterId;

    public UpdateFilterCommandWrapper(Context context, MailboxContext mailboxContext, FilterParameters filterParameters,
                                      String filterName) {
        super(context, mailboxContext, filterParameters, filterName);
        addCommand(new UpdateFilterCommand(context, new UpdateFilterCommand.Params(mailboxContext, filterParameters, filterName)));
    }

    public String getFilterId() {
        // Null until the update command has finished with an OK status.
        return filterId;
    }

    @CheckForNull
    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext context) {
        T status = super.onExecuteCommand(command, context);
        // A cancelled command neither records the id nor queues the filter sync, even when the
        // update itself returned OK.
        if (command instanceof UpdateFilterCommand && status != null && CommandStatusUtils.statusOK(status) && !isCancelled()) {
            UpdateFilterCommand updateFilterCommand = (UpdateFilterCommand) command;
            CommandStatus.OK statusOK = (CommandStatus.OK) status;
            // The OK payload is read as an AddFilterCommand.Result, so the update command's data
            // must keep that type.
            filterId = ((AddFilterCommand.Result) updateFilterCommand.getOkData(statusOK)).getId();
            addCommand(new FilterSyncCommand(mContext, getMailboxContext()));
        }
        return status;
    }
}
