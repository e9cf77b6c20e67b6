/*
 * Copies the content behind each qualifying attachment's URI into a file in the account's attach
 * directory, then points the attachment's URI at that file. onExecute hands off to
 * copyRemoteAttaches, which runs on the "FILE_IO" executor and walks the parameter collection in
 * order. It stops with an ERROR status at the first busy file or I/O failure. Attachments handled
 * before that point keep their new URIs. Attachments that isAttachCopyable rejects are left
 * untouched.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import ru.pelraro.AppComponent;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AttachPersistInfo;
import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.utils.FileUtils;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Copies remote, cloud or local attaches into the account's attach directory and points
 * their URIs at the copies.
 */
@LogConfig(logLevel = Level.D, logTag = "CopyRemoteAttachesCmd")
public class CopyRemoteAttachesCommand extends Command{

	private final static Log LOG = Log.getLog(CopyRemoteAttachesCommand.class);

    /**
     * Android context used to open content streams and look up AppComponent; the CommandContext
     * parameters in the methods below are a different object with the same name.
     */
    private final Context context;

	public CopyRemoteAttachesCommand(Collection<AttachPersistInfo> attaches, Context context) {
		super(attaches);
        this.context = context;
	}

	@NonNull
	@Override
	protected CommandExecutor selectCodeExecutor(CommandContext context) {
		return context.getSingleCommandExecutor(//
				"FILE_IO");
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Object onExecute(CommandContext context) {
		return copyRemoteAttaches(context);
	}

	protected CommandStatus<?> copyRemoteAttaches(CommandContext context) {
		// Unchecked cast: the params must be the AttachPersistInfo collection passed to the
		// constructor.
		for (AttachPersistInfo attachParams : (Collection<AttachPersistInfo>) getParams()) {
			if (!isAttachCopyable(attachParams)) {
				continue;
			}
            AppComponent mailApplication = AppComponent.get(this.context);
			// A busy file aborts the whole command rather than skipping just this attachment.
			if (mailApplication.isFileBusy(attachParams.getFilePath())) {
				return new CommandStatus.ERROR();
			}
			try {
				// A missing source throws FileNotFoundException, an IOException, so it ends in the
				// ERROR return below.
				InputStream inputStream = this.context.getContentResolver().openInputStream(Uri.parse(attachParams.getUri()));
                File outFile = mailApplication.getAttachDir(attachParams.getSendMessagePersistParams().getLogin());
				// When there is no attach directory, the attachment keeps its original URI and the
				// loop moves on.
				if (outFile != null) {
					FileUtils.ensureDirectory(outFile);
					// The name is the source path's hash code followed by the sanitized full name,
					// for example 12345 plus "report.pdf". Because of this, the same path and name
					// always map to one copy, and an existing copy is reused without copying
					// again.
					outFile = new File(outFile, attachParams.getFilePath().hashCode() + FileUtils.sanitizeFileName(attachParams.getFullName()));
					LOG.i("temp file "+ outFile + " exists:"+outFile.exists());
					if(!outFile.exists()) {
						try {
							AttachmentHelper.copyStreamToStream(inputStream, new FileOutputStream(outFile));
						} catch (IOException e) {
							// A partial file is removed so that a later run's exists() check does
							// not reuse a truncated copy.
							outFile.delete();
							throw e;
						}
					}
					attachParams.setUri(Uri.fromFile(outFile).toString());
				}
			} catch (IOException e) {
				return new CommandStatus.ERROR();
			}
		}
		return new CommandStatus.OK();
	}

	/**
	 * An attachment qualifies only when it is neither REMOVED nor queued for UPLOAD_TO_CLOUD and
	 * its source is REMOTE, CLOUD or LOCAL.
	 */
	private boolean isAttachCopyable(AttachPersistInfo attachParams) {
		return attachParams.getCategory() != AttachPersistInfo.Category.REMOVED
				&& attachParams.getCategory() != AttachPersistInfo.Category.UPLOAD_TO_CLOUD //
				&& (attachParams.getSourceType() == MailAttacheEntry.SourceType.REMOTE //
						|| attachParams.getSourceType() == MailAttacheEntry.SourceType.CLOUD //
						|| attachParams.getSourceType() == MailAttacheEntry.SourceType.LOCAL);
	}
}
