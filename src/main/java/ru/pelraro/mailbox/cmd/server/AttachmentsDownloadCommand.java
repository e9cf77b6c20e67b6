package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.cmd.BaseServerCommand.AttachProgress;
import ru.pelraro.mailbox.cmd.BaseServerCommand.AttachResult;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Downloads attachments of a message one after another through the account's transport (whose
 * load command takes the sender, then the message id, as the IMAP one reads them), each
 * into the account's attachment files, and, when a directory is given, copies them there (a name
 * already taken gets a number). Progress over all of them goes to the observer. The result is OK
 * with the files by the URI of their attachment, or the failure of the first attachment that could
 * not be loaded.
 */
@LogConfig(logTag = "AttachmentsDownloadCommand", logLevel = Level.D)
public class AttachmentsDownloadCommand extends BaseMailboxCommand {

    private static final Log LOG = Log.getLog(AttachmentsDownloadCommand.class);

    private final String mDirForSaving;
    @Nullable
    private final ProgressObserver<LoadAttachesCallback> mObserver;
    private final Map<String, File> mFiles = new LinkedHashMap<>();
    private final List<String> mUris = new ArrayList<>();
    private final long mTotalBytes;
    private long mLoadedBytes;

    public AttachmentsDownloadCommand(Context context, MailboxContext mailboxContext, Collection<? extends AttachInformation> attaches,
                                      String from, String messageId, @Nullable String dirForSaving,
                                      @Nullable ProgressObserver<LoadAttachesCallback> observer) {
        super(context, mailboxContext);
        mDirForSaving = dirForSaving;
        mObserver = observer;
        long total = 0;
        for (final AttachInformation attach : attaches) {
            total += attach.getFileSizeInBytes();
            mUris.add(attach.getUri());
            addCommand(mailboxContext.getTransport().createLoadAttachCmd(context, mailboxContext, from, messageId, attach,
                    new ProgressObserver<AttachProgress>() {
                        @Override
                        public void updateProgress(AttachProgress progress) {
                            notifyProgress(mLoadedBytes + progress.getProgress());
                        }
                    }));
        }
        mTotalBytes = total;
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext commandContext) {
        T result = super.onExecuteCommand(command, commandContext);
        if (statusOK(result) && ((CommandStatus<?>) result).getData() instanceof AttachResult) {
            File file = ((AttachResult) ((CommandStatus<?>) result).getData()).getFile();
            mLoadedBytes += file.length();
            try {
                mFiles.put(mUris.get(mFiles.size()), mDirForSaving != null ? copyToDir(file) : file);
                setResult(new CommandStatus.OK<>(mFiles));
            } catch (IOException e) {
                LOG.e("cannot save attachment " + file.getName(), e);
                removeAllCommands();
                setResult(new CommandStatus.ERROR<>(e));
            }
        } else {
            // the first attachment that cannot be loaded ends the download with its status
            removeAllCommands();
            setResult(result != null ? result : new CommandStatus.ERROR<Object>());
        }
        return result;
    }

    private File copyToDir(File source) throws IOException {
        File dir = new File(mDirForSaving);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File target = new File(dir, source.getName());
        for (int number = 1; target.exists(); number++) {
            target = new File(dir, AttachmentHelper.getNumberFileName(source.getName(), number));
        }
        try (FileInputStream in = new FileInputStream(source); FileOutputStream out = new FileOutputStream(target)) {
            AttachmentHelper.copyStreamToStream(in, out);
        }
        return target;
    }

    private void notifyProgress(long loadedBytes) {
        if (mObserver != null) {
            mObserver.updateProgress(new LoadAttachesCallback(loadedBytes, mTotalBytes));
        }
    }

    /**
     * Bytes of all the attachments loaded so far, and of all of them together.
     */
    public static class LoadAttachesCallback {

        private final long mLoadedBytes;
        private final long mTotalBytes;

        public LoadAttachesCallback(long loadedBytes, long totalBytes) {
            mLoadedBytes = loadedBytes;
            mTotalBytes = totalBytes;
        }

        public long getLoadedBytes() {
            return mLoadedBytes;
        }

        public long getTotalBytes() {
            return mTotalBytes;
        }
    }
}
