/*
 * Runs grouped mail-message commands. Whenever a SelectChangedMailsCommand succeeds, it forwards
 * the mails that command reports as changed to onEntitiesChanged, then hands back the command's
 * result. Every other command passes through untouched, so subclasses get change notifications
 * without handling the selection result themselves.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.EntitiesCommandGroup;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.database.SelectChangedMailsCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "MoveMessageToFolder", logLevel = Level.V)
public abstract class MoveMessageBase<T extends Command<?, ? extends CommandStatus<?>>> extends EntitiesCommandGroup<MailMessage, T> {

	private static final Log log = Log.getLog(MoveMessageBase.class);

	public MoveMessageBase(Context ctx, MailboxContext params, boolean onlineCommand) {
		super(ctx, params, onlineCommand);
	}

	@Override
	@CheckForNull
	@Nullable
	protected <T> T onExecuteCommand(Command<?, T> command, CommandContext executor) {
		Object result = super.onExecuteCommand(command, executor);
		if (command instanceof SelectChangedMailsCommand) {
			// Only a successful status is unwrapped. The result is then cast to the async response
			// and its payload to the changed-mails result, so any other payload type would throw
			// ClassCastException.
			if (DatabaseCommand.statusOK(result)) {
				SelectChangedMailsCommand.ChangedMailsResult callbackResult =
						(SelectChangedMailsCommand.ChangedMailsResult) ((AsyncDbHandler.CommonResponse<?, ?>) result).getObj();
				// A null payload or an empty list triggers no callback.
				if (callbackResult != null && callbackResult.getMails().size() > 0) {
					MailMessage[] messages = callbackResult.getMails().toArray(new MailMessage[0]);
					onEntitiesChanged(messages);
				}
			}
		}
		return (T) result;
	}
}
