package ru.pelraro.mailbox.cmd;

import java.io.File;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.content.AttachInformation;

/**
 * The types an attachment download shares across transports: the request, its progress and its
 * result.
 */
public final class BaseServerCommand {

    private BaseServerCommand() {
    }

    /**
     * Which attachment of which message to download.
     */
    public interface AttachmentInfo {

        String getFrom();

        String getMsgId();

        String getFileName();

        AttachInformation getAttach();
    }

    /**
     * A command that downloads an attachment and tells what it downloads.
     */
    public interface AttachRequestSource {

        AttachmentInfo getAttachRequest();
    }

    /**
     * Bytes of the attachment received so far.
     */
    public static class AttachProgress {

        private final long progress;

        public AttachProgress(long progress) {
            this.progress = progress;
        }

        public long getProgress() {
            return progress;
        }
    }

    /**
     * The downloaded attachment's file.
     */
    public static class AttachResult {

        private final File file;

        public AttachResult(File file) {
            this.file = file;
        }

        public File getFile() {
            return file;
        }

        /**
         * Null while the file is there; otherwise why the result is unusable.
         */
        @Nullable
        public String getError() {
            return file != null && file.exists() ? null : "attachment file missing: " + file;
        }
    }
}
