/*
 * Wraps a MIME message so that serializing it reports progress. Each writeTo call wraps the target
 * stream in an ObservingOutputStream, which forwards every write and then notifies the registered
 * observers with the running byte total. The total lives in bytesWritten, which belongs to the
 * message rather than to one write. A second writeTo therefore continues counting from where the
 * first stopped.
 */
package ru.pelraro.mailbox.cmd.imap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import ru.pelraro.mailbox.cmd.ObservableCommand;
import ru.pelraro.mailbox.cmd.ObserverList;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.attachments.AttachmentsUploader;

class ImapObservableMessage extends MimeMessageWrapper implements ObservableCommand  {

    private final ObservableCommand<AttachmentsUploader.ProgressData> observers = new ObserverList<AttachmentsUploader.ProgressData>();
    /**
     * Cumulative and never reset. An AtomicLong keeps the total consistent if writes come from
     * more than one thread.
     */
    private final AtomicLong bytesWritten = new AtomicLong();

    @Override
    public void notifyObservers(Object progressData) {
        // Assumes the argument is a ProgressData. Any other type fails the cast with a
        // ClassCastException.
        AttachmentsUploader.ProgressData pd = (AttachmentsUploader.ProgressData) progressData;
        notifyAttachObservers(pd);
    }

    public ImapObservableMessage(MimeMessage message) {
        super(message);
    }

    @Override
    public void writeTo(OutputStream os, String[] ignoreList) throws IOException, MessagingException {
        // Both writeTo overloads wrap the stream, so progress is reported whichever one the mail
        // library calls.
        super.writeTo(new ObservingOutputStream(os), ignoreList);
    }

    @Override
    public void writeTo(OutputStream os) throws IOException, MessagingException {
        super.writeTo(new ObservingOutputStream(os));
    }

    @Override
    public void addObserver(ProgressObserver observer) {
        observers.addObserver(observer);
    }

    @Override
    public void removeObserver(ProgressObserver observer) {
        observers.removeObserver(observer);
    }

    @Override
    public List<ProgressObserver<AttachmentsUploader.ProgressData>> getObservers() {
        return observers.getObservers();
    }

    public void notifyAttachObservers(AttachmentsUploader.ProgressData pd) {
        observers.notifyObservers(pd);
    }

    private class ObservingOutputStream extends OutputStream {

        private final OutputStream delegate;

        public ObservingOutputStream(OutputStream delegate) {
            this.delegate = delegate;
        }

        @Override
        public void close() throws IOException {
            delegate.close();
        }

        @Override
        public void flush() throws IOException {
            delegate.flush();
        }

        @Override
        public void write(byte[] buffer) throws IOException {
            delegate.write(buffer);
            // The count is added only after the delegate write returns. A write that throws
            // reports no progress for its bytes.
            addBytes(buffer.length);
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            delegate.write(buffer, offset, length);
            addBytes(length);
        }

        @Override
        public void write(int oneByte) throws IOException {
            delegate.write(oneByte);
            addBytes(1);
        }

        /**
         * Each write sends one notification, so many small writes mean many callbacks. For
         * example, writes of 100 and then 50 bytes report totals of 100 and then 150.
         */
        private void addBytes(int amount) {
            notifyAttachObservers(new AttachmentsUploader.ProgressData(bytesWritten.addAndGet(amount), null));
        }
    }
}
