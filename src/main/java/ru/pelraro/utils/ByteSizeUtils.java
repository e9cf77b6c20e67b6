package ru.pelraro.utils;

import java.io.OutputStream;

/**
 * Byte size helpers.
 */
public final class ByteSizeUtils {

    /**
     * An output stream that keeps nothing and counts the bytes written to it.
     */
    public static class ByteSizeCounter extends OutputStream {

        private long mByteCount;

        @Override
        public void write(int b) {
            mByteCount++;
        }

        @Override
        public void write(byte[] buffer, int offset, int length) {
            mByteCount += length;
        }

        public long getByteCount() {
            return mByteCount;
        }
    }

    private ByteSizeUtils() {
    }
}
