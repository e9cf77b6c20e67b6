package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Date;

/**
 * Reads a contact's photo from the address book by its content URI (the request's URL); such an
 * avatar is local and never expires.
 */
public class ContactImageDownloader implements AvatarLoader {

    @Override
    public DownloadResult downloadToStream(ImageRequest request, Context context, int width, int height) {
        try {
            InputStream stream = context.getContentResolver().openInputStream(Uri.parse(request.getUrl()));
            return stream == null ? DownloadResult.failed() : new DownloadResult(true, stream);
        } catch (FileNotFoundException | SecurityException e) {
            return DownloadResult.failed();
        }
    }

    @Override
    public Date getExpiredDate() {
        return null;
    }

    @Override
    public boolean isLocalAvatar() {
        return true;
    }

    @Override
    public long getMaxAge() {
        return 0;
    }

    @Override
    public String getEtag() {
        return null;
    }
}
