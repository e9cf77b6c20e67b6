/*
 * Wraps a stream so that callers see its end after a set number of bytes, even when the wrapped
 * stream holds more. Both read methods draw down one shared count, so byte reads and block reads
 * can be mixed freely.
 */
package ru.pelraro.mailbox.cmd.server;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most a given number of bytes from the wrapped stream, then reports its end.
 */
public class LimitedInputStream extends FilterInputStream {

    /**
     * These are the bytes still allowed. A limit of zero or below makes every read report the end
     * without touching the wrapped stream.
     */
    private long mRemaining;

    public LimitedInputStream(InputStream in, long limit) {
        super(in);
        mRemaining = limit;
    }

    @Override
    public int read() throws IOException {
        if (mRemaining <= 0) {
            return -1;
        }
        int result = super.read();
        if (result != -1) {
            mRemaining--;
        }
        return result;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (mRemaining <= 0) {
            return -1;
        }
        // The request is cut to what is left: with 10 bytes remaining and a length of 4096, at
        // most 10 are asked for. The minimum is never above length, so the int cast cannot
        // overflow.
        int result = super.read(buffer, offset, (int) Math.min(length, mRemaining));
        // Only a positive result lowers the count, since -1 at the end and 0 for an empty request
        // leave it as is.
        if (result > 0) {
            mRemaining -= result;
        }
        return result;
    }
}
