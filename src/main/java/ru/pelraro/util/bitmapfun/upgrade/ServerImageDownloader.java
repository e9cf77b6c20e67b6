package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;

import ru.pelraro.AppComponent;
import ru.pelraro.mailbox.cmd.server.LoadPreviewCommand;
import ru.pelraro.mailbox.cmd.server.PreviewHostCommand;
import ru.pelraro.mailbox.cmd.server.PreviewLoadCommand;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Downloads an image from the mail server's preview host into the preview cache directory,
 * every time (unlike {@link FileCacheImageDownloader}, which reuses a file already there): the
 * image cache decides when it is fetched again.
 */
public class ServerImageDownloader extends FileDownloader {

    @NonNull
    @Override
    protected PreviewLoadCommand createCommand(ImageRequest request, Context context, MailboxContext mailboxContext, FileOutputStream outputStream) {
        return new PreviewHostCommand(outputStream, context, new LoadPreviewCommand.Params(mailboxContext, request.getUrl()));
    }

    @NonNull
    @Override
    protected File getCacheDir(Context context) {
        return AppComponent.from(context).getPreviewCacheDir();
    }
}
