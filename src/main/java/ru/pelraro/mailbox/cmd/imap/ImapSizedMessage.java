/*
 * Fixes a message's size once, at construction, by serializing the whole message into a stream
 * that only counts bytes. getSize then returns that stored count instead of delegating.
 */
package ru.pelraro.mailbox.cmd.imap;

import java.io.IOException;
import java.io.OutputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

class ImapSizedMessage extends MimeMessageWrapper {

    private final int size;

    public ImapSizedMessage(MimeMessage message) throws IOException, MessagingException {
        super(message);
        size = measureSize(message);
    }

    @Override
    public int getSize() {
        return size;
    }

    private int measureSize(MimeMessage message) throws IOException, MessagingException {
        SizeCountingStream stream = new SizeCountingStream();
        // Writes the complete message, so construction costs a full serialization. Failures
        // surface as the constructor's IOException or MessagingException.
        message.writeTo(stream);
        return stream.count;
    }

    private static class SizeCountingStream extends OutputStream {

        private int count;

        @Override
        public void write(byte[] buffer) throws IOException {
            count += buffer.length;
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            // Only the length is counted. The offset and the bytes themselves are ignored because
            // nothing is kept.
            count += length;
        }

        @Override
        public void write(int oneByte) throws IOException {
            count++;
        }
    }
}
