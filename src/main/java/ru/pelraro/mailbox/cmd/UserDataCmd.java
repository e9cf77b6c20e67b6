/*
 * Refreshes the user's data from the server, then syncs the local meta-thread option with the
 * value the server returned. The constructor queues the refresh request. When that request
 * finishes with OK, onExecuteCommand queues a sync command for the captured login and makes the OK
 * status this command's result.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.pelraro.mailbox.cmd.metathreads.SyncLocalMetaThreadOptionCommand;
import ru.pelraro.mailbox.cmd.server.BaseMailboxCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RefreshUserDataCmd;
import ru.pelraro.mailbox.cmd.server.ServerCommandEmailParams;
import ru.pelraro.mailbox.content.MailboxContext;

public class UserDataCmd extends CompositeCommand{

	/**
	 * Read once in the constructor, so the sync uses the login of the profile current at creation.
	 */
	private final String login;
    private final Context context;

    public UserDataCmd(@NonNull Context context, @NonNull MailboxContext mailboxContext) {
		this.login = mailboxContext.getProfile().getLogin();
        this.context = context;
        addRequest(mailboxContext);
    }

    private void addRequest(@NonNull MailboxContext mailboxContext) {
        RefreshUserDataCmd refreshCommand = new RefreshUserDataCmd(context,
                new ServerCommandEmailParams(mailboxContext));
        // The queued child is whatever createRequest returns for the refresh command, and
        // onExecuteCommand checks for that BaseMailboxCommand type.
        addCommand(BaseMailboxCommand.createRequest(context, mailboxContext, refreshCommand));
    }
    
    @SuppressWarnings("unchecked")
	@Override
    @Nullable
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext commandContext) {
        T result = super.onExecuteCommand(command, commandContext);
        // Only a BaseMailboxCommand child whose result is OK triggers the sync; any other result
        // leaves this command's result unchanged.
        if (command instanceof BaseMailboxCommand && command.getResult() instanceof CommandStatus.OK){
            // The cast assumes the OK status carries RefreshUserDataCmd.UserData.
            CommandStatus.OK<RefreshUserDataCmd.UserData> ok = (CommandStatus.OK<RefreshUserDataCmd.UserData>) command.getResult();
            RefreshUserDataCmd.UserData userData = ok.getData();
            // The flag from the server is passed on so the local meta-thread option follows the
            // server's setting.
            syncMetaThreadOption(login, userData.isMetaThreadsEnabled());
            // The OK status carrying the user data becomes this command's own result.
            setResult(ok);
        }
        return result;
    }

    private void syncMetaThreadOption(String login, boolean enabled) {
        addCommand(new SyncLocalMetaThreadOptionCommand(context, new SyncLocalMetaThreadOptionCommand.Params(login, enabled)));
    }
}
