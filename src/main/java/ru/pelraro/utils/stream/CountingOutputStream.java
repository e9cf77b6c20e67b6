/*
 * Wraps an output stream and keeps a running total of the bytes written to it, one at a time or in
 * blocks.
 */
package ru.pelraro.utils.stream;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Counts the bytes written through it.
 */
public class CountingOutputStream extends FilterOutputStream {

    private long mBytesWritten;

    public CountingOutputStream(OutputStream out) {
        super(out);
    }

    public long getBytesWritten() {
        return mBytesWritten;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        mBytesWritten++;
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        out.write(buffer, offset, length);
        // The requested length is counted only after the underlying write returns without
        // throwing.
        mBytesWritten += length;
    }
}
