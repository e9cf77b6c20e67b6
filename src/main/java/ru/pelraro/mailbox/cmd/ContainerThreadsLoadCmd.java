/*
 * Loads threads like FolderThreadsLoadCmd but hands folder merging to a FolderMerger built for the
 * same account. The merger creates the folder merge command and sees every sub-command's result.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.List;

import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailThread;

public class ContainerThreadsLoadCmd extends FolderThreadsLoadCmd {
	private final FolderMerger<MailThread> merger;

	public ContainerThreadsLoadCmd(final Context context, final LoadMailsParams<Long> loadParams, final RequestInitiator requestInitiator) {
		super(context, loadParams, requestInitiator);
		merger = new FolderMerger<>(context, loadParams.getAccount(), this);
	}

	@Override
	MergeChunkToDb<? extends MergeChunkToDb.MergeChunkParams<MailBoxFolder>, ?, Integer> createFoldersMergeChunk(
		List<MailBoxFolder> folders) {
		return merger.createMergeCommand(folders);
	}

	@Override
	protected <T> T onExecuteCommand(final Command<?, T> command, final CommandContext context) {
		// The parent handling runs first, so any commands it queues are added before the merger
		// sees the response, which is returned unchanged.
		final T response = super.onExecuteCommand(command, context);
		merger.handleResult(command, response);
		return response;
	}

}
