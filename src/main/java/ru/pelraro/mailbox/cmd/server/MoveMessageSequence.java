/*
 * Queues one or two MoveMessage commands over the same message ids and records each executed
 * command's result as the sequence's own result.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.Arrays;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.MessageIdsProvider;
import ru.pelraro.mailbox.content.MailBoxFolder;

public class MoveMessageSequence extends BaseMailboxCommand implements MessageIdsProvider {

	private final MoveMessage.Params params;

	public MoveMessageSequence(Context context, MoveMessage.Params params) {
		super(context, params.getMailboxContext());
		this.params = params;
		// A target folder id of -1 first moves the ids to trash. The second command still runs
		// afterwards with the original params.
		if (params.getFolderIdTo() == -1) {
			addCommand(new MoveMessage(context, new MoveMessage.Params(params.getMailboxContext(), MailBoxFolder.FOLDER_ID_TRASH, params
					.getIdsToMove())));
		}
		addCommand(new MoveMessage(context, params));
	}

	@Override
	@Nullable
	protected <T> T onExecuteCommand(Command<?, T> command, CommandContext executor) {
		Object result = super.onExecuteCommand(command, executor);
		setResult(result);
		return (T) result;
	}

	@Override
	public String[] getIdsToMove() {
		// Returns a copy so callers cannot change the ids held in params.
		return Arrays.copyOf(params.mIdsToMove, params.mIdsToMove.length);
	}
}
