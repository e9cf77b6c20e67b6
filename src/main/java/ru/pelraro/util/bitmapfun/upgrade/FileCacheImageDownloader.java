/*
 * Serves a preview image from a local file when one is already cached, and otherwise falls back to
 * the download in FileDownloader. It reads the file from the preview cache directory, named by the
 * request's file name. The parent's download uses this class's createCommand and getCacheDir
 * overrides.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import ru.pelraro.AppComponent;
import ru.pelraro.mailbox.cmd.server.LoadPreviewCommand;
import ru.pelraro.mailbox.cmd.server.PreviewHostCommand;
import ru.pelraro.mailbox.cmd.server.PreviewLoadCommand;
import ru.pelraro.mailbox.content.MailboxContext;

public class FileCacheImageDownloader extends FileDownloader {
    @Override
    public AvatarLoader.DownloadResult downloadToStream(ImageRequest url, Context context, int width, int height) {
        File cachedFile = getCacheFile(context, url);
        if (cachedFile.exists()) {
            try {
                // If the file vanishes between exists() and opening, the FileNotFoundException is
                // swallowed and the request falls through to a normal download.
                return new AvatarLoader.DownloadResult(true, new FileInputStream(cachedFile), cachedFile);
            } catch (FileNotFoundException ignore) {}
        }
        return super.downloadToStream(url, context, width, height);
    }

    protected File getCacheFile(Context context, ImageRequest request) {
        return new File(getCacheDir(context), request.getFileName());
    }

    @NonNull
    @Override
    protected PreviewLoadCommand createCommand(ImageRequest request, Context context, MailboxContext mailboxContext, FileOutputStream outputStream) {
        // Builds a PreviewHostCommand, where ResourceImageDownloader builds a plain
        // PreviewLoadCommand for the same parameters.
        return new PreviewHostCommand(outputStream, context, new LoadPreviewCommand.Params(mailboxContext, request.getUrl()));
    }

    @NonNull
    @Override
    protected File getCacheDir(Context context) {
        return AppComponent.from(context).getPreviewCacheDir();
    }

}
