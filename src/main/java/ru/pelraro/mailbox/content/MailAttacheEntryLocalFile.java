/*
 * Supplies a mail attachment's bytes from a file on the device. The constructor passes size, name,
 * uri and cid to MailAttacheEntry and keeps only the path, which getFilePath returns and
 * getInputStreamBlocking opens.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An attachment that is a file on the device.
 */
public class MailAttacheEntryLocalFile extends MailAttacheEntry {

    private static final long serialVersionUID = 2604436120950843062L;

    private final String mFilePath;

    public MailAttacheEntryLocalFile(long size, String fullName, String filePath, String uri, String cid) {
        super(size, fullName, uri, cid);
        mFilePath = filePath;
    }

    @Override
    public SourceType getSourceType() {
        return SourceType.LOCAL;
    }

    @Override
    public String getFilePath() {
        return mFilePath;
    }

    @Override
    public InputStream getInputStreamBlocking(Context context) throws IOException {
        // Each call opens a new stream that the caller must close. A missing or unreadable path
        // makes the FileInputStream constructor throw FileNotFoundException, which is an
        // IOException.
        return new FileInputStream(mFilePath);
    }
}
