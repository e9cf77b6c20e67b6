/*
 * Uploads a list of attachment entries as child commands of a composite command, reports combined
 * progress and collects the server file id of each upload. Each entry becomes an UploadItem
 * wrapping one TornadoUploadRequest, with this uploader as its progress observer. onExecuteCommand
 * moves progress into the completed total and records a file id after each successful item. On the
 * first non-OK result it drops the remaining commands and keeps that result, which
 * onExecutionComplete returns in place of the file-id list.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.attachments.AttachmentsUploader;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "TornadoAttachmentsUploader")
public class TornadoAttachmentsUploader extends CompositeCommand implements ProgressObserver<Float> {

	private final List<Command> uploadCommands;
	private final List<Attach> attachments;
	private final @Nullable
	ProgressObserver<AttachmentsUploader.ProgressData> listener;

	private @Nullable
	Object failureResult;

	// Two vars below are used to track current upload progress
	private float currentProgress;
	/**
	 * completedProgress adds up the last value reported by each finished item, and currentProgress
	 * holds the running item's latest value.
	 */
	private float completedProgress;

	public TornadoAttachmentsUploader(Context context, MailboxContext mailboxContext, String folder, List<MailAttacheEntry> attaches,
									  @Nullable ProgressObserver<AttachmentsUploader.ProgressData> listener) {
		this.listener = listener;
		attachments = new LinkedList<Attach>();
		uploadCommands = new ArrayList<Command>();
		for (MailAttacheEntry entry : attaches) {
			// Passing this makes updateProgress receive every item's progress.
			UploadItem item = new UploadItem(context, mailboxContext, this);
			TornadoUploadRequest.Params uploadParams = new TornadoUploadRequest.Params(mailboxContext, folder, entry);
			item.attachRequest(new TornadoUploadRequest(context, uploadParams, item));
			uploadCommands.add(item);
			// Kept in uploadCommands so onExecuteCommand can tell upload items apart from other
			// child commands.
			addCommand(item);
		}
	}

	@Override
	protected @CheckForNull
	@Nullable
	<T> T onExecuteCommand(Command<?, T> command, CommandContext commandContext) {
		T result = super.onExecuteCommand(command, commandContext);
		if (uploadCommands.contains(command)) {
			if (result instanceof CommandStatus.OK) {
				// For example, a finished item that last reported 100 moves 100 into the total, so
				// a next item reporting 40 shows as 140.
				completedProgress += currentProgress;
				currentProgress = 0;

				@SuppressWarnings("unchecked") // Checked in outer if
						TornadoUploadRequest.UploadResult uploadResult = (TornadoUploadRequest.UploadResult) ((CommandStatus.OK<?>) result).getData();
				Attach attach = new Attach();
				attach.setFileId(uploadResult.getFileId());
				attachments.add(attach);
			} else {
				// Stops the remaining uploads. Only the first failing status is kept, because no
				// later items run.
				removeAllCommands();
				failureResult = result;
			}

		}
		return result;
	}

	@Override
	public void updateProgress(Float current) {
		currentProgress = current;
		if (listener != null) {
			// Relies on the running child command being an UploadItem.
			String fileName = ((UploadItem) getCurrentCommand()).getFileName();
			// The running sum is truncated to a long.
			AttachmentsUploader.ProgressData progressData = new AttachmentsUploader.ProgressData((long) (completedProgress + currentProgress), fileName);
			listener.updateProgress(progressData);
		}
	}

	@Override
	protected void onExecutionComplete() {
		if (failureResult == null) {
			// Ids appear in the order their uploads succeeded.
			setResult(new Result(attachments));
		} else {
			setResult(failureResult);
		}
	}

	/**
	 * getFileName reads from the wrapped request, so attachRequest must run first.
	 */
	private static class UploadItem extends BaseUploadCommand<Float> {

		private TornadoUploadRequest request;

		protected UploadItem(Context context, MailboxContext mailboxContext, ProgressObserver<Float> listener) {
			super(context, mailboxContext, false, listener);
		}

		public void attachRequest(TornadoUploadRequest request) {
			this.request = request;
			addCommand(request);
		}

		public String getFileName() {
			return request.getAttachEntry().getFullName();
		}
	}

	public static class Result extends CommandStatus.OK<List<Attach>> {
		public Result(List<Attach> data) {
			super(data);
		}
	}
}
