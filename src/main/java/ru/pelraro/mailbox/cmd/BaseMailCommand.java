/*
 * Dispatches child commands through one callback registered for the Command class, which turns
 * each child's result into a decision to continue or to cancel the rest.
 */
package ru.pelraro.mailbox.cmd;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

public class BaseMailCommand extends CommandDispatcher {

    public BaseMailCommand() {
        registerCallback(Command.class, new CommandCompleteCallback());
    }

    protected class CommandCompleteCallback implements CommandCallback {

        @Override
        public void onCommandComplete(CommandRegistrar registrar, Command command, Object result) {
            if (result instanceof CommandStatus) {
                setResult(result);
                // A CommandStatus becomes the dispatcher's result; any status other than OK, or a
                // cancelled child, cancels the registrar.
                if (!(result instanceof CommandStatus.OK) || command.isCancelled()) {
                    registrar.cancel();
                }
            } else {
                // A result that is not a status never replaces the result and only cancels when
                // the child was cancelled or returned null.
                if (command.isCancelled() || result == null) {
                    registrar.cancel();
                }
            }
        }
    }
}
