/*
 * Collects a downloaded image as it is written and hands it back for reading. The abstract stream
 * adds one read-back method to OutputStream. The in-memory subclass keeps every written byte in a
 * ByteArrayOutputStream, and it also answers as a ResponseBody through that same method.
 */
package ru.pelraro.mailbox.cmd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Where a downloaded preview (or avatar) is written, readable again once written.
 */
public abstract class PreviewOutput extends OutputStream {

    public abstract InputStream getInputStream();

    /**
     * Keeps the image bytes in memory.
     */
    public static class BitmapOutputBuffer extends PreviewOutput implements ResponseBody {

        private final ByteArrayOutputStream buffer;

        public BitmapOutputBuffer(ByteArrayOutputStream buffer) {
            this.buffer = buffer;
        }

        @Override
        public void write(int b) {
            buffer.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            buffer.write(b, off, len);
        }

        @Override
        public void close() throws IOException {
            buffer.close();
        }

        /**
         * The bytes written so far.
         */
        @Override
        public InputStream getInputStream() {
            // The buffer is copied on each call, so every returned stream starts at the first byte
            // and later writes do not show in streams already handed out. Closing a
            // ByteArrayOutputStream has no effect, so this still works after close.
            return new ByteArrayInputStream(buffer.toByteArray());
        }

        public InputStream getContent() {
            return getInputStream();
        }
    }
}
