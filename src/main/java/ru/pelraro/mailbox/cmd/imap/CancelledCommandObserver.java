/*
 * A progress observer that turns its command's cancel flag into an unchecked
 * CancelledCommandException thrown from inside the progress callback. Any operation that reports
 * progress through it therefore stops at its next report after a cancel. The progress data is
 * ignored.
 */
package ru.pelraro.mailbox.cmd.imap;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.attachments.AttachmentsUploader;

class CancelledCommandObserver<T extends Command> implements ProgressObserver<AttachmentsUploader.ProgressData> {
    private final T command;

    @Override
    public void updateProgress(AttachmentsUploader.ProgressData data) {
        checkCancelled(data);
    }

    public static class CancelledCommandException extends RuntimeException {

        public CancelledCommandException() {
        }

        public CancelledCommandException(String detailMessage) {
            super(detailMessage);
        }

        public CancelledCommandException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public CancelledCommandException(Throwable throwable) {
            super(throwable);
        }
    }

    public CancelledCommandObserver(T command) {
        this.command = command;
    }

    /**
     * Throws on every call once the command is cancelled and does nothing before that. The caller
     * of the progress callback must let the exception pass up to where it is handled.
     */
    public void checkCancelled(AttachmentsUploader.ProgressData data) {
        if (command.isCancelled()) {
            throw new CancelledCommandException("command is cancelled");
        }
    }
}
