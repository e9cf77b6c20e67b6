package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.io.File;

import ru.pelraro.mailbox.cmd.server.CommandCallback;
import ru.pelraro.mailbox.cmd.server.MailBaseCommand;
import ru.pelraro.mailbox.content.AttachInformation;

/**
 * Base of the mail service commands of one account that load message data; it names what an
 * attachment download is asked for, reports and ends with.
 */
public abstract class BaseServerCommand<P, T> extends MailBaseCommand<P, T> {

    public BaseServerCommand(Context context, P params) {
        super(context, params);
    }

    public BaseServerCommand(Context context, P params, CommandCallback hostProvider) {
        super(context, params, hostProvider);
    }

    /**
     * The attachment a download is for: the sender and message it belongs to and its file.
     */
    public interface AttachmentInfo {

        String getFrom();

        String getMsgId();

        String getFileName();

        AttachInformation getAttach();
    }

    /**
     * A command that downloads an attachment tells which one.
     */
    public interface AttachRequestSource {

        AttachmentInfo getAttachRequest();
    }

    /**
     * Bytes of the attachment received so far.
     */
    public static class AttachProgress {

        private final long mProgress;

        public AttachProgress(long progress) {
            mProgress = progress;
        }

        public long getProgress() {
            return mProgress;
        }
    }

    /**
     * The downloaded file, or the error that stopped the download.
     */
    public static class AttachResult {

        private final File mFile;
        private final Exception mError;

        public AttachResult(File file) {
            this(file, null);
        }

        public AttachResult(File file, Exception error) {
            mFile = file;
            mError = error;
        }

        public File getFile() {
            return mFile;
        }

        public Exception getError() {
            return mError;
        }
    }
}
