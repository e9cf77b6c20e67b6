/*
 * Streams one attachment into a prefetched file chosen from the profile login, message id, sender
 * and attachment, and reports the running byte total to observers. receive resolves the file if
 * needed, opens it under the object lock, copies the stream in 16 KB chunks and deletes the
 * partial file on any failure. abort can run on another thread and shares that lock. It sets the
 * aborted flag, closes the stream and deletes the file, so the copy loop stops after its current
 * chunk. isFileReady and getFile reuse whatever file the first caller resolved.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.FileUtils;

@LogConfig(logTag = "FileReceiver")
public class AttachmentFileReceiver implements ObservableCommand {
    private final Context context;
    private final MailboxContext mailboxContext;
    private final BaseServerCommand.AttachmentInfo attachInfo;
    /**
     * Resolved by receive or isFileReady and then kept; while it is still null, each of those
     * calls resolves it again, and receive writes nothing if it stays null.
     */
    private File file;
    private FileOutputStream outputStream;
    /**
     * Set only by abort; receive checks it before opening the file, and copyStream checks it after
     * each chunk.
     */
    private boolean aborted;
    /**
     * True after the latest chunk was written; copyStream treats false without an abort as a write
     * failure.
     */
    private boolean written;
    /**
     * Copy-on-write so notifyProgress can iterate while observers are added or removed on other
     * threads.
     */
    private final List<ProgressObserver<BaseServerCommand.AttachProgress>> observers = new CopyOnWriteArrayList<>();
    private static final Log log = Log.getLog(AttachmentFileReceiver.class);

    @Override
    public void notifyObservers(final Object progress) {
        // The cast throws ClassCastException if progress is not an AttachProgress.
        notifyProgress((BaseServerCommand.AttachProgress) progress);
    }

    public AttachmentFileReceiver(Context context, MailboxContext mailboxContext, BaseServerCommand.AttachmentInfo attachInfo) {
        this.attachInfo = attachInfo;
        this.context = context;
        this.mailboxContext = mailboxContext;
    }

    private void closeOutputStream() {
        // Nulling the field after closing lets later calls skip it; close errors are only logged.
        synchronized (this) {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    AttachmentFileReceiver.log.d("error", e);
                }
                outputStream = null;
            }
        }
    }

    private File resolveFile() {
        final String login = mailboxContext.getProfile().getLogin();
        return AttachmentHelper.getAttachPrefetchedFile(context, login, attachInfo.getMsgId(), attachInfo.getFrom(), attachInfo.getAttach());
    }

    public void receive(InputStream is) throws IOException {
        if (file == null) {
            file = resolveFile();
        }
        if (file != null) {
            final File parentDir = file.getParentFile();
            // Missing parent directories are created before the stream is opened.
            FileUtils.ensureDirectory(parentDir);
            try {
                // Checking aborted and opening the stream under one lock means abort either runs
                // first, so no file is created, or sees the open stream and closes it.
                synchronized (this) {
                    if (aborted) {
                        return;
                    }
                    outputStream = new FileOutputStream(file);
                }
                copyStream(is);
            } catch (Throwable e) {
                closeOutputStream();
                if (!file.delete()) {
                    AttachmentFileReceiver.log.w("Cannot delete file " + file.getAbsoluteFile());
                }
                throw e;
            }
            closeOutputStream();
        }
    }

    public boolean isFileReady() {
        if (file == null) {
            file = resolveFile();
        }
        // A resolved file counts as ready only if it exists and is non-empty, so a created but
        // unwritten file gives false.
        return file != null && file.exists() && file.length() > 0;
    }

    public boolean isWritten() {
        synchronized (this) {
            return written;
        }
    }

    private void copyStream(InputStream is) throws IOException {
        final int bufferSize = 16 * 1024;
        final byte[] buffer = new byte[bufferSize];
        int readCount;
        long total = 0;
        // If each read fills the buffer, a 40 KB stream reports totals of 16384, 32768 and 40960
        // bytes; read then returns -1 and the loop ends.
        do {
            readCount = is.read(buffer, 0, buffer.length);
            if (readCount >= 0) {
                total += readCount;
                writeChunk(readCount, total, buffer);
                // A failed write after an abort is expected because abort closed the stream, so
                // only a failure without an abort throws.
                if (!written && !aborted) {
                    throw new IOException("Cannot write attachment file");
                }
            }
        } while (!aborted && readCount > 0);
    }

    /**
     * A failed write is caught here and clears the written flag, which copyStream checks after
     * each chunk.
     */
    private void writeChunk(final int readCount, final long total, final byte[] buffer) {
        try {
            synchronized (this) {
                outputStream.write(buffer, 0, readCount);
            }
            // Progress carries the cumulative total, not the chunk size, and is sent only after
            // the write succeeded.
            notifyProgress(new BaseServerCommand.AttachProgress(total));
            written = true;
        } catch (IOException e) {
            e.printStackTrace();
            written = false;
        }
    }

    public void abort() {
        AttachmentFileReceiver.log.d("Abort file receive");
        synchronized (this) {
            // Set inside the lock, so a receive that has not yet opened its stream returns without
            // creating the file.
            aborted = true;
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            // The file is deleted even if receive is mid-copy; its later writes fail on the closed
            // stream and copyStream exits on the aborted flag.
            if (file != null) {
                if (!file.delete()) {
                    AttachmentFileReceiver.log.w("Cannot delete file " + file);
                }
            }
        }
    }

    public File getFile() {
        return file;
    }

    @Override
    public void addObserver(ProgressObserver observer) {
        observers.add(observer);
    }

    @Override
    public void removeObserver(ProgressObserver observer) {
        observers.remove(observer);
    }

    @Override
    public List<ProgressObserver<BaseServerCommand.AttachProgress>> getObservers() {
        return observers;
    }

    public void notifyProgress(BaseServerCommand.AttachProgress progress) {
        for (ProgressObserver<BaseServerCommand.AttachProgress> observer : observers) {
            // Null entries are skipped rather than failing the whole notification.
            if (observer != null) {
                observer.updateProgress(progress);
            }
        }
    }
}
