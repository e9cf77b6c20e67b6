/*
 * Fetches message resource images into files through FileDownloader, using a plain
 * PreviewLoadCommand and the app's resources cache directory. It does not override
 * downloadToStream, so unlike FileCacheImageDownloader it adds no check for an existing file
 * before the parent's download.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;

import ru.pelraro.AppComponent;
import ru.pelraro.mailbox.cmd.server.LoadPreviewCommand;
import ru.pelraro.mailbox.cmd.server.PreviewLoadCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ResourceImageDownloader")
public class ResourceImageDownloader extends FileDownloader {
    @NonNull
    @Override
    protected PreviewLoadCommand createCommand(ImageRequest request, Context context, MailboxContext mailboxContext, FileOutputStream outputStream) {
        // The command writes the image from the request URL into the output stream that the parent
        // supplies.
        return new PreviewLoadCommand(outputStream, context, new LoadPreviewCommand.Params(mailboxContext, request.getUrl()));
    }

    @NonNull
    @Override
    protected File getCacheDir(Context context) {
        return AppComponent.from(context).getResourcesCacheDir();
    }

}
