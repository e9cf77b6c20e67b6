/*
 * Checks a login in two stages: the group's first login result decides whether a second login
 * runs, and the second login's outcome becomes one of three status strings set as the group
 * result.
 */
package ru.pelraro.mailbox.cmd.imap;

import javax.annotation.Nullable;

import ru.pelraro.auth.request.RequestCommandGroup;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

public class ImapCheckCredentialsCommand extends RequestCommandGroup {

    private final ImapAccountManager loginParams;

    public ImapCheckCredentialsCommand(ImapAccountManager loginParams, Command<?, ?>... cmds) {
        super(cmds);
        this.loginParams = loginParams;
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext commandContext) {
        T result = super.onExecuteCommand(command, commandContext);
        // The first stage only queues the second, so the group result stays unset until
        // ImapLoginCommand finishes unless the first stage fails.
        if (command instanceof ImapLoginCommand2) {
            if (result instanceof CommandStatus.OK) {
                // The data from the first login's OK result is passed with the account manager
                // into the follow-up login. Any non-OK result ends the check as invalid
                // credentials.
                addCommand(new ImapLoginCommand(((ImapLoginCommand2) command).getResult().getData(), loginParams));
            } else {
                setResult(new CommandStatus.ERROR<String>("check_result_invalid_credentials"));
            }
        } else if (command instanceof ImapLoginCommand) {
            if (result instanceof CommandStatus.OK) {
                setResult(new CommandStatus.OK<String>("check_result_ok"));
            } else if (result instanceof CommandStatus.NO_AUTH) {
                setResult(new CommandStatus.ERROR<String>("check_result_invalid_credentials"));
            } else {
                setResult(new CommandStatus.ERROR<String>("check_result_error"));
            }
        }
        return result;
    }

}
