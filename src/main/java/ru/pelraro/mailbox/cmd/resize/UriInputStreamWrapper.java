/*
 * An image source kept as a URI string, which stays Serializable, and reopened through the content
 * resolver on every call. It has no file path, so ImageResizeUtils.getRotation gives 0 for it.
 */
package ru.pelraro.mailbox.cmd.resize;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * An image behind a content URI, opened through the content resolver.
 */
public class UriInputStreamWrapper extends InputStreamWrapper {

    private static final long serialVersionUID = 5093148270316652207L;

    private final String uri;
    private final long size;

    public UriInputStreamWrapper(String uri, long size) {
        this.uri = uri;
        this.size = size;
    }

    @Override
    public InputStream openInputStream(Context context) throws FileNotFoundException {
        InputStream stream = context.getContentResolver().openInputStream(Uri.parse(uri));
        // The resolver may return null; turning that into FileNotFoundException makes Resizer
        // report CANT_OPEN_SOURCE_FILE instead of using a null stream.
        if (stream == null) {
            throw new FileNotFoundException(uri);
        }
        return stream;
    }

    @Override
    public String getFilePath() {
        return null;
    }

    public long getSize() {
        return size;
    }
}
