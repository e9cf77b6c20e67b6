/*
 * Abstract base for loaders that download an image into a file in a cache directory chosen by the
 * subclass. downloadToStream creates the directory and file, then runs the subclass's
 * PreviewLoadCommand, which writes into a FileOutputStream, and blocks for its status. On success
 * it returns a stream over the file together with the file; on any other outcome it deletes the
 * file. The cache metadata getters return fixed empty values.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ExecutionException;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.cmd.server.PreviewLoadCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.utils.FileUtils;
import ru.pelraro.util.log.Log;

public abstract class FileDownloader implements AvatarLoader {
    static final Log log = Log.getLog(ResourceImageDownloader.class);

    @Override
    public DownloadResult downloadToStream(ImageRequest request, Context context, int width, int height) {
        File cacheDir = getCacheDir(context);
        File file = new File(cacheDir, request.getFileName());
        DownloadResult downloadResult;
        try {
            // Short-circuit order: mkdirs runs only when the directory is missing, and
            // createNewFile only when the file is missing; an existing file is reused and
            // overwritten by the FileOutputStream.
            if ((!cacheDir.exists() && !cacheDir.mkdirs())
                    || (!file.exists() && !file.createNewFile())
                    ) {
                log.e("Cant create file");
                downloadResult = DownloadResult.failed();
            } else {
                MailboxContext mailboxContext = ((MailApplication) context.getApplicationContext()).getMailboxContext();
                FileOutputStream fileOutputStream = new FileOutputStream(file);

                PreviewLoadCommand command = createCommand(request, context, mailboxContext, fileOutputStream);
                RequestArbiter arbiter = RequestArbiter.from(context);
                CommandStatus<?> status = null;
                try {
                    // Blocks with no time limit until the command finishes.
                    status = (CommandStatus<?>) command.execute(arbiter).get();
                } catch (InterruptedException e) {
                } catch (ExecutionException e) {
                    FileUtils.delete(file);
                    throw new RuntimeException(e);
                } finally {
                    // Closed in every outcome, before the file is read or deleted.
                    fileOutputStream.close();
                }
                // A status that is not OK removes the file and fails; interruption leaves status
                // null, which counts as not OK.
                if (CommandStatusUtils.statusOK(status)) {
                    downloadResult = new DownloadResult(true, new FileInputStream(file), file);
                } else {
                    FileUtils.delete(file);
                    downloadResult = DownloadResult.failed();
                }
            }
            return downloadResult;
        } catch (IOException e) {
            FileUtils.delete(file);
            downloadResult = DownloadResult.failed();
        }
        return downloadResult;
    }

    @NonNull
    protected abstract PreviewLoadCommand createCommand(ImageRequest request, Context context, MailboxContext mailboxContext, FileOutputStream fileOutputStream);

    @Override
    public Date getExpiredDate() {
        return null;
    }

    @Override
    public boolean isLocalAvatar() {
        return false;
    }

    @Override
    public long getMaxAge() {
        return 0;
    }

    @Override
    public String getEtag() {
        return null;
    }

    @NonNull
    protected abstract File getCacheDir(Context context);
}
