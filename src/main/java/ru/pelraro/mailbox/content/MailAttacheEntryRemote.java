package ru.pelraro.mailbox.content;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * An attachment that another app shares through a content uri; its bytes are read through the
 * content resolver each time.
 */
public class MailAttacheEntryRemote extends MailAttacheEntry {

    private static final long serialVersionUID = -7004216236406271395L;

    public MailAttacheEntryRemote(long size, String fullName, String uri) {
        super(size, fullName, uri, null);
    }

    @Override
    public SourceType getSourceType() {
        return SourceType.REMOTE;
    }

    @Override
    public InputStream getInputStreamBlocking(Context context) throws IOException {
        InputStream stream = context.getContentResolver().openInputStream(Uri.parse(getUri()));
        if (stream == null) {
            throw new FileNotFoundException(getUri());
        }
        return stream;
    }
}
