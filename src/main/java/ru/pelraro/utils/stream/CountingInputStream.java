/*
 * Wraps an input stream and keeps a running total of the bytes that pass through it, whether read
 * one at a time, read in blocks or skipped.
 */
package ru.pelraro.utils.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read through it (skipped bytes included).
 */
public class CountingInputStream extends FilterInputStream {

    private long mBytesRead;

    public CountingInputStream(InputStream in) {
        super(in);
    }

    public long getBytesRead() {
        return mBytesRead;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b != -1) {
            mBytesRead++;
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int read = super.read(buffer, offset, length);
        // End of stream gives -1 and a zero-length read gives 0; neither changes the total.
        if (read > 0) {
            mBytesRead += read;
        }
        return read;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = super.skip(n);
        mBytesRead += skipped;
        return skipped;
    }
}
