/*
 * Copies a local attachment file into a target directory under a name not yet used there, then
 * registers the copy with Android's DownloadManager as a completed download. onExecute delegates
 * to executeMove, which checks the target directory and calls moveFile. moveFile checks the
 * source, prepares the directory, picks a free name, creates and fills the file, and registers it.
 * The result is OK carrying the new file, or ERROR. The move itself goes through
 * FileUtils.copyFile, and moveFile deletes nothing on its own.
 */
package ru.pelraro.mailbox.cmd.attachments;

import android.app.DownloadManager;
import android.content.Context;
import android.support.annotation.NonNull;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.FileUtils;
import ru.pelraro.utils.safeutils.SafeQuery;

@LogConfig(logLevel = Level.D, logTag = "MoveAttachCommand")
public class MoveAttachCommand extends Command<MoveAttachCommand.MoveParams, CommandStatus<File> > {

    private static final Log LOG = Log.getLog(MoveAttachCommand.class);

    private final Context context;

    public MoveAttachCommand(Context context, MoveAttachCommand.MoveParams params) {
        super(params);
        this.context = context;
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        // Runs on the executor stored under the key "FILE_IO", the same key SaveBitmapCommand
        // uses.
        return context.getSingleCommandExecutor("FILE_IO");
    }

    @Override
    protected CommandStatus<File> onExecute(CommandContext context) {
        return executeMove(context);
    }

    protected CommandStatus<File> executeMove(CommandContext context) {
        // A null target directory fails at once without touching the disk. An IOException from
        // creating or copying also becomes a plain ERROR without data.
        if (getParams().targetDir != null) {
            try {
                return moveFile();
            } catch (IOException e) {
                LOG.d("error", e);
                return new CommandStatus.ERROR<>();
            }
        } else {
            return new CommandStatus.ERROR<>();
        }
    }

    private CommandStatus<File> moveFile() throws IOException {
        CommandStatus<File> result;
        // A missing source, whether its reference is null or the file does not exist, gives ERROR.
        if (getParams().sourceFile == null || !getParams().sourceFile.exists()) {
            result = new CommandStatus.ERROR<>();
        } else {
            File targetDir = new File(getParams().targetDir);
            if (!targetDir.exists()) {
                // mkdirs also creates missing parent directories. If it fails, the command returns
                // ERROR before any file is created.
                boolean created = targetDir.mkdirs();
                if (!created) {
                    result = new CommandStatus.ERROR<>();
                    return result;
                }
            } else if (!targetDir.isDirectory()) {
                result = new CommandStatus.ERROR<>();
                return result;
            }
            File targetFile = new File(getParams().targetDir, getParams().fileName);
            // Numbered candidates start at 1 and rise until a name is free. For example, if
            // "report.pdf" exists, names for 1, 2 and so on are tried in turn. The loop has no
            // upper bound.
            int i = 1;
            while (targetFile.exists()) {
                targetFile = new File(getParams().targetDir,
                        AttachmentHelper.getNumberFileName(getParams().fileName, i));
                i++;
            }
            // createNewFile returns false if the name has become taken since the check above.
            boolean created = targetFile.createNewFile();
            if (!created) {
                LOG.d("Cannot create file: " + targetFile.getName());
                // Unlike the earlier errors, this one and the copy failure carry the target file,
                // so the caller can see which path was involved.
                return new CommandStatus.ERROR<>(targetFile);
            } else {
                if (!FileUtils.copyFile(getParams().sourceFile, targetFile)) {
                    LOG.d("Cannot copy file: " + targetFile.getName());
                    return new CommandStatus.ERROR<>(targetFile);
                }
                // Registration runs through SafeQuery with -1 as the fallback value. The id is
                // only logged, so the command returns OK whether or not registration succeeded.
                long id = new SafeQuery<Long, File>(targetFile) {
                        @Override
                        protected Long query(File args) {
                            return addToDownloadManager(args);
                        }
                    }
                    .withDefault(-1L)
                    .get();
                LOG.d("Added " + getParams().fileName + " to system provider " + id);
                return new CommandStatus.OK<>(targetFile);
            }
        }
        return result;
    }

    public Context getContext() {
        return context;
    }

    private long addToDownloadManager(File file) {
        DownloadManager downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();
        String mimeType = FileUtils.getMimeType(file, false, mimeTypes);
        LOG.d(String.format("add name: %s mime: %s path: %s len: %d",
                file.getName(), mimeType, file.getAbsolutePath(), file.length()));
        // The file name serves as both title and description. The two true flags let the media
        // scanner scan the file and show a completion notification.
        return downloadManager.addCompletedDownload(file.getName(), file.getName(),
                true, mimeType, file.getAbsolutePath(), file.length(), true);
    }

    /**
     * Equality and hash cover all three fields and treat null safely, so commands built from the
     * same name, directory and source compare equal.
     */
    public static class MoveParams {
        private final String fileName;
        private final String targetDir;
        private final File sourceFile;

        public MoveParams(String fileName, String targetDir, File sourceFile) {
            this.fileName = fileName;
            this.targetDir = targetDir;
            this.sourceFile = sourceFile;
        }

        @Override
        public boolean equals(Object o) {

            if (this == o) {
                return true;
            }

            if (!(o instanceof MoveParams)) {
                return false;
            }

            MoveParams that = (MoveParams) o;

            return
                    (sourceFile == null ? that.sourceFile == null : sourceFile.equals(that.sourceFile))
                            &&
                            (targetDir == null ? that.targetDir == null : targetDir.equals(that.targetDir))
                            &&
                            (fileName == null ? that.fileName == null : fileName.equals(that.fileName));
        }

        @Override
        public int hashCode() {
            int result = fileName != null ? fileName.hashCode() : 0;
            result = 31 * result + (targetDir != null ? targetDir.hashCode() : 0);
            result = 31 * result + (sourceFile != null ? sourceFile.hashCode() : 0);
            return result;
        }
    }
}
