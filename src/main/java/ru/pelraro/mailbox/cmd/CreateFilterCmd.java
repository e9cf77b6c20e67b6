/*
 * Adds an AddFilterCommand to the FilterExistenceCommand sequence and records whether adding the
 * filter failed because of a limit. Each child result is first produced by the superclass and then
 * inspected here. The result is returned unchanged.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.cmd.server.AddFilterCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxContext;

public class CreateFilterCmd extends FilterExistenceCommand {

    /**
     * Set during execution and read through isOverLimit afterwards. Once true, it is never
     * cleared.
     */
    private boolean overLimit;

    public CreateFilterCmd(Context context, MailboxContext mailboxContext, FilterParameters filterParameters) {
        super(context, mailboxContext, filterParameters);
        addCommand(new AddFilterCommand(context, new AddFilterCommand.Params(mailboxContext, filterParameters)));
    }

    public boolean isOverLimit() {
        return overLimit;
    }

    @SuppressWarnings("unchecked")
    @Override
    @CheckForNull
    @Nullable
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext context) {
        T result = super.onExecuteCommand(command, context);
        // The flag is set only for an AddFilterCommand whose ERROR status carries exactly the
        // string "over_limit". Other errors, or non-string data, leave it untouched.
        if (command instanceof AddFilterCommand && result instanceof CommandStatus.ERROR && ((CommandStatus.ERROR) result).getData() instanceof String
                && ((CommandStatus.ERROR) result).getData().equals("over_limit")) {
            overLimit = true;
        }
        return result;
    }
}
