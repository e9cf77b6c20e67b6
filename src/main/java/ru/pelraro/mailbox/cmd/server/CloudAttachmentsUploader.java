/*
 * Uploads a list of attachments to cloud storage one at a time, as a chain of child commands where
 * each result handler queues the next step. The constructor queues an init call that yields the
 * cloud id and URL. Then, for each entry, a SHA-1 checksum is computed, the server is asked how
 * much of that file it holds, the rest is uploaded from that offset, and the file is added to the
 * bundle. onExecuteCommand routes child results by comparing the command with the stored
 * references. A failure or cancellation drops queued commands and keeps that status for
 * onExecutionComplete; otherwise the result is OK with the cloud URL.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import com.my.mail.R;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.attachments.AttachmentsUploader;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "CloudAttachmentsUploader")
public class CloudAttachmentsUploader extends CompositeCommand implements ProgressObserver {

    private static final Log log = Log.getLog(CloudAttachmentsUploader.class);

    private final Context context;
    private final MailboxContext mailboxContext;
    /**
     * Entries not yet started, copied from the constructor list; one is polled after init and
     * after each successful bundle step.
     */
    private final Queue<MailAttacheEntry> pendingEntries;

    private String cloudId;
    private String cloudUrl;

    /**
     * Latest command of each kind; onExecuteCommand matches results by identity, so each must be
     * reassigned whenever a new command of that kind is queued.
     */
    private BaseMailboxCommand initCommand;
    private BaseMailboxCommand infoCommand;
    private BaseMailboxCommand bundleCommand;
    private UploadCommand uploadCommand;

    private MailAttacheEntry currentEntry;

    private FileChecksum currentFile;
    /**
     * Progress summed over entries whose bundle step succeeded, and progress of the upload in
     * flight; the listener sees their sum.
     */
    private float completedProgress;
    private float chunkProgress;

    @Nullable
    private final ProgressObserver<AttachmentsUploader.ProgressData> listener;

    @Nullable
    private Object pendingResult;

    public CloudAttachmentsUploader(Context context, MailboxContext mailboxContext, List<MailAttacheEntry> entries, @Nullable ProgressObserver<AttachmentsUploader.ProgressData> listener) {
        this.context = context;
        this.mailboxContext = mailboxContext;
        this.listener = listener;
        this.pendingEntries = new ArrayDeque<>(entries);
        startInit();
    }

    @CheckForNull
    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext commandContext) {
        T result = super.onExecuteCommand(command, commandContext);

        // Cancellation is checked first, so it overrides even an OK result from the child.
        if (isCancelled()) {
            failWith(new CommandStatus.CANCELLED());
        } else if (command == initCommand) {
            onInitResult(result);
        } else if (command == infoCommand) {
            onInfoResult(result);
        } else if (command == uploadCommand) {
            onUploadResult(result);
        } else if (command == bundleCommand) {
            onBundleResult(result);
        }

        return result;
    }

    private <T> void onInitResult(T result) {
        if (result instanceof CommandStatus.OK) {
            // The init command's OK data must be AppServices.CloudData; its id and URL feed every
            // later info, upload and bundle request.
            AppServices.CloudData callResult = (AppServices.CloudData) ((CommandStatus.OK) result).getData();
            cloudId = callResult.getCloudId();
            cloudUrl = callResult.getCloudUrl();
            nextEntry();
        } else {
            failWith(result);
        }
    }

    private <T> void onInfoResult(T result) {
        if (result instanceof CommandStatus.OK) {
            GetCloudAttachmentInfo.Info callResult = (GetCloudAttachmentInfo.Info) ((CommandStatus.OK) result).getData();
            long uploadedSize = callResult.getUploadedSize();

            // A cloud id returned by the info call replaces the one from init for all later
            // requests.
            if (callResult.getCloudId() != null) {
                cloudId = callResult.getCloudId();
            }

            // For a 1000-byte file, an uploaded size of 400 resumes the upload at offset 400,
            // while 1000 or more skips uploading and goes straight to the bundle step.
            if (uploadedSize < currentFile.getSize()) {
                startUpload(uploadedSize);
            } else {
                addToBundle();
            }
        } else if (result instanceof UploadCloudRequest.CHUNK_NOT_FOUND) {
            // A CHUNK_NOT_FOUND reply restarts the upload from offset 0 instead of failing.
            startUpload(0);
        } else {
            failWith(result);
        }
    }

    private <T> void onUploadResult(T result) {
        if (result instanceof CommandStatus.OK) {
            addToBundle();
        } else if (currentFile.getAttempts() < 3) {
            currentFile.incrementAttempts();
            requestCloudInfo();
        } else {
            failWith(result);
        }
    }

    private <T> void onBundleResult(T result) {
        if (result instanceof CommandStatus.OK) {
            // Only here does chunk progress become completed progress; a file that needed no
            // upload adds 0, since chunkProgress is still 0 from the previous reset.
            completedProgress += chunkProgress;
            chunkProgress = 0;
            nextEntry();
        } else {
            failWith(result);
        }
    }

    private void startInit() {
        initCommand = new BaseMailboxCommand(context, mailboxContext, new AppServices(context, mailboxContext));
        addCommand(initCommand);
    }

    private void requestCloudInfo() {
        GetCloudAttachmentInfo.Params params = new GetCloudAttachmentInfo.Params(mailboxContext, currentFile.getHash(), cloudId);
        infoCommand = new BaseMailboxCommand(context, mailboxContext, new GetCloudAttachmentInfo(context, params));
        addCommand(infoCommand);
    }

    /**
     * Wraps one UploadCloudRequest covering startFrom up to the file size in an UploadCommand that
     * reports chunk progress back to this object.
     */
    private void startUpload(long startFrom) {
        uploadCommand = new UploadCommand(context, mailboxContext, this);
        UploadCloudRequest.Params params = new UploadCloudRequest.Params(mailboxContext, cloudId, currentEntry, currentFile.getHash(), startFrom, currentFile.getSize());
        UploadCloudRequest request = new UploadCloudRequest(context, params, uploadCommand);
        uploadCommand.addUploadRequest(request);
        addCommand(uploadCommand);
    }

    private void addToBundle() {
        AddToCloudBundle.Params params = new AddToCloudBundle.Params(mailboxContext, currentEntry.getFullName(), currentFile.getHash(), currentFile.getSize(), cloudUrl);
        bundleCommand = new BaseMailboxCommand(context, mailboxContext, new AddToCloudBundle(context, params));
        addCommand(bundleCommand);
    }

    /**
     * Removes all queued commands so nothing runs after a failure, and keeps the status for
     * onExecutionComplete.
     */
    private <T> void failWith(T result) {
        removeAllCommands();
        this.pendingResult = result;
    }

    private void nextEntry() {
        // When the queue is empty no command is added, which ends the chain.
        MailAttacheEntry nextEntry = pendingEntries.poll();
        if (nextEntry != null) {
            currentEntry = nextEntry;
            currentFile = FileChecksum.fromEntry(context, nextEntry);
            // A null checksum means the entry's stream was missing or could not be read, reported
            // as attachment not found.
            if (currentFile == null) {
                failWith(new CommandStatus.SIMPLE_ERROR(context.getString(R.string.attach_was_not_found)));
            } else {
                requestCloudInfo();
            }
        }
    }

    @Override
    public void updateProgress(Object progressData) {
        updateChunkProgress((Float) progressData);
    }

    public void updateChunkProgress(Float progress) {
        chunkProgress = progress;

        if (listener != null) {
            // The cast holds because only UploadCommand is given this object as observer. With
            // 1000 completed and 250.7 in flight the listener gets 1250.
            String fullName = ((UploadCommand) getCurrentCommand()).getFullName();
            AttachmentsUploader.ProgressData data = new AttachmentsUploader.ProgressData((long) (completedProgress + chunkProgress), fullName);
            listener.updateProgress(data);
        }
    }

    @Override
    protected void onExecutionComplete() {
        // A null pending result means no failure or cancellation was recorded, so the cloud URL
        // from init is returned.
        if (pendingResult == null) {
            setResult(new CommandStatus.OK<>(cloudUrl));
        } else {
            setResult(pendingResult);
        }
    }

    private static class UploadCommand extends BaseUploadCommand<Float> {

        private String fullName;

        protected UploadCommand(Context context, MailboxContext mailboxContext, ProgressObserver<Float> observer) {
            super(context, mailboxContext, false, observer);
        }

        public void addUploadRequest(UploadCloudRequest request) {
            fullName = ((UploadCloudRequest.Params) request.getParams()).getFullName();
            addCommand(request);
        }

        public String getFullName() {
            return fullName;
        }
    }

    public static class Result extends CommandStatus.OK<List<Attach>> {
    }

    private static class FileChecksum {

        private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

        private final String hash;
        private final long size;
        private int attempts;

        private FileChecksum(String hash, long size) {
            this.hash = hash;
            this.size = size;
        }

        @SuppressWarnings("ConstantConditions")
        @Nullable
        public static FileChecksum fromEntry(Context context, MailAttacheEntry entry) {
            InputStream stream = null;
            FileChecksum result = null;
            try {
                stream = entry.getInputStreamBlocking(context);
                if (stream == null) {
                    log.e("Unable to get file stream");
                } else {
                    // The digest covers a fixed service prefix, then the file bytes, then the byte
                    // count as decimal UTF-8 text, so a 1234-byte file's digest ends with the
                    // characters 1234.
                    MessageDigest digest = MessageDigest.getInstance("SHA-1");
                    byte[] serviceBytes = "mrCloud".getBytes("UTF-8");
                    digest.update(serviceBytes, 0, serviceBytes.length);

                    // Reads in 512 KiB blocks; size is the count of bytes actually read, not a
                    // reported file length.
                    byte[] buffer = new byte[524288];
                    int len;
                    long size = 0;
                    while ((len = stream.read(buffer)) != -1) {
                        digest.update(buffer, 0, len);
                        size += len;
                    }

                    String sizeString = Long.toString(size);
                    byte[] sizeBytes = sizeString.getBytes("UTF-8");
                    digest.update(sizeBytes, 0, sizeBytes.length);
                    String hash = toHex(digest.digest());
                    result = new FileChecksum(hash, size);
                }
            } catch (NoSuchAlgorithmException | IOException | SecurityException e) {
                log.e("Unable to get file hash", e);
                e.printStackTrace();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        log.e("Unable to close file stream", e);
                    }
                }
            }
            return result;
        }

        public int getAttempts() {
            return attempts;
        }

        public void incrementAttempts() {
            attempts++;
        }

        public String getHash() {
            return hash;
        }

        public long getSize() {
            return size;
        }

        private static String toHex(byte[] bytes) {
            char[] chars = new char[bytes.length * 2];
            for (int j = 0; j < bytes.length; j++) {
                // Masking turns a signed byte into 0..255; a byte of -81 gives 175, with high
                // nibble 10 and low nibble 15, written as AF.
                int b = bytes[j] & 0xFF;
                chars[j * 2] = hexDigits[b >>> 4];
                chars[j * 2 + 1] = hexDigits[b & 0x0F];
            }
            return new String(chars);
        }
    }
}
