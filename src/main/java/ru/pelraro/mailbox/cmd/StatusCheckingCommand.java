/*
 * Base for mailbox commands that check the status of selected sub-commands. After each sub-command
 * runs, shouldHandleStatus decides whether its result goes to a status handler and whether it may
 * set this command's status. The handler comes from createStatusHandler, or the default when that
 * returns null. The default drops all queued commands on any status that is neither OK nor an
 * authentication failure.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.server.BaseMailboxCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.content.MailboxContext;

public abstract class StatusCheckingCommand extends BaseMailboxCommand {

    protected static class DefaultStatusHandler implements StatusHandler {

        @Override
        public void handle(CommandStatus<?> status, BaseMailboxCommand baseCommand) {
            if (!CommandStatusUtils.statusOK(status) && !isAuthFailure(status)) {
                baseCommand.removeAllCommands();
            }
        }

        private boolean isAuthFailure(CommandStatus<?> status) {
            return status instanceof CommandStatus.NO_AUTH || status instanceof CommandStatus.BAD_SESSION;
        }
    }

    public interface StatusHandler {

        void handle(CommandStatus<?> status, BaseMailboxCommand baseCommand);
    }

    protected final StatusHandler statusHandler;

    /**
     * createStatusHandler is called from this constructor, so an override runs before the
     * subclass's own fields are initialized.
     */
    public StatusCheckingCommand(Context context, MailboxContext mailboxContext, boolean isAuthorized) {
        super(context, mailboxContext, isAuthorized);
        StatusHandler factory = createStatusHandler();
        if (factory == null) {
            factory = createDefaultStatusHandler();
        }
        statusHandler = factory;
    }

    @CheckForNull
    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext commandContext) {
        final T result = super.onExecuteCommand(command, commandContext);

        if (shouldHandleStatus(command)) {
            // The result is cast to a status, so commands accepted by shouldHandleStatus must
            // return a CommandStatus.
            statusHandler.handle((CommandStatus) result, this);
        }

        return result;
    }

    @Override
    protected void onSetStatusFromExecutedCommand(CommandStatus<?> status) {
        if (shouldHandleStatus(getCurrentCommand())) {
            super.onSetStatusFromExecutedCommand(status);
        }
    }

    public StatusHandler createStatusHandler() {
        return null;
    }

    private StatusHandler createDefaultStatusHandler() {
        return new DefaultStatusHandler();
    }

    protected abstract boolean shouldHandleStatus(Command<?, ?> command);
}
