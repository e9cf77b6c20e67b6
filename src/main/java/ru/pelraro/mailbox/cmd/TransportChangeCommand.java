/*
 * Switches an account's transport in three steps: clearing push folder filter info for the login,
 * switching the transport in the database, then setting the transport type. If the database switch
 * is cancelled, returns null or reports failure, the remaining commands are removed and the result
 * becomes ERROR, so the last step never runs. OK is set only after SetTransportTypeCommand has
 * finished.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.CleanPushFolderFiltersInfo;
import ru.pelraro.mailbox.cmd.database.SwitchTransportDbCmd;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxProfile;

public class TransportChangeCommand extends CompositeCommand {

    public TransportChangeCommand(Context context, MailboxProfile profile) {
        addCommand(new CleanPushFolderFiltersInfo(context, profile.getLogin()));
        addCommand(new SwitchTransportDbCmd(context, profile));
        addCommand(new SetTransportTypeCommand(context, profile));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext executionContext) {
        T response = super.onExecuteCommand(command, executionContext);
        if (command instanceof SwitchTransportDbCmd) {
            // The cast is reached only for a non-null response, since the null check comes first.
            if (command.isCancelled() || response == null || ((AsyncDbHandler.CommonResponse)response).isFailed()) {
                removeAllCommands();
                setResult(new CommandStatus.ERROR<>());
            }
        }
        if (command instanceof SetTransportTypeCommand) {
            // OK is set regardless of the response SetTransportTypeCommand returns.
            setResult(new CommandStatus.OK<>());
        }
        return response;
    }
}
