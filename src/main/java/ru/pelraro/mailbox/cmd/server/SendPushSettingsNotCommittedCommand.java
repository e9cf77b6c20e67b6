/*
 * Looks up profiles whose push-filter actions are not yet synced and, if any exist, queues a
 * `SendPushSettingsCommand` for exactly those profiles. The lookup runs first as a child command,
 * and `onExecuteCommand` reacts to its response to decide whether the send step is added.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.database.GetProfileIfActionsUnsyncedCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SendPushSettingsNotCommittedCmd")
public class SendPushSettingsNotCommittedCommand extends BaseCommand {

    public SendPushSettingsNotCommittedCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext, SendPushSettingsCommand.class);
        addCommand(new GetProfileIfActionsUnsyncedCommand(context));
        // The result is preset to OK before any child runs, so the command reports OK when there
        // is nothing to sync.
        setResult(new CommandStatus.OK<Object>());
    }

    @SuppressWarnings("unchecked")
    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext callback) {
        final T status = super.onExecuteCommand(command, callback);
        if (command instanceof GetProfileIfActionsUnsyncedCommand) {
            onUnsyncedProfilesLoaded((AsyncDbHandler.CommonResponse<MailboxProfile, String>) status);
        }
        return status;
    }

    private void onUnsyncedProfilesLoaded(AsyncDbHandler.CommonResponse<MailboxProfile, String> response) {
        // Takes the list part of the response; the string type parameter plays no part here.
        final List<MailboxProfile> unsyncedProfiles = response.getList();
        // `isNotEmpty` treats both null and an empty list as nothing to do, so no send command is
        // queued.
        if (CollectionUtils.isNotEmpty(unsyncedProfiles)) {
            addCommand(new SendPushSettingsCommand(getContext(), getMailboxContext(), unsyncedProfiles));
        }
    }

}
