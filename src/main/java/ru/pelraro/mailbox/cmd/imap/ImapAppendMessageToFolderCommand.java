/*
 * Appends one MIME message to a named IMAP folder with the given flags. The message is wrapped in
 * ImapObservableMessage, which carries two observers: the caller's attachment progress observer
 * and a cancel observer bound to this command. If the command is cancelled during the append, the
 * cancel observer throws, and appendMessage turns that into CancelledException, which the base
 * class reports as CANCELLED.
 */
package ru.pelraro.mailbox.cmd.imap;

import com.sun.mail.imap.IMAPStore;

import java.io.IOException;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import ru.pelraro.mailbox.cmd.CommandResult;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.attachments.AttachmentsUploader;

class ImapAppendMessageToFolderCommand extends ImapCommand {
    /**
     * Field initializers run before the constructor body, so this observer already exists when it
     * is registered below.
     */
    private final CancelledCommandObserver<ImapAppendMessageToFolderCommand> cancelObserver = new CancelledCommandObserver<>(this);
    private final ImapObservableMessage message;

    public ImapAppendMessageToFolderCommand(AppendParams param, IMAPStore store,
                                            ProgressObserver<AttachmentsUploader.ProgressData> attachProgressObserver) {
        super(param, store);
        // The appended message is this wrapper, built from the params message, so its observers
        // see progress during the upload.
        message = new ImapObservableMessage(param.message);
        message.addObserver(attachProgressObserver);
        message.addObserver(cancelObserver);
    }

    @Override
    protected Object execute(IMAPStore store) throws MessagingException, IOException, CancelledException {
        return appendMessage(store);
    }

    public static class AppendParams {
        private final MimeMessage message;
        private final String folderName;
        private final Flags flags;

        /**
         * All three fields must be non-null, because equals and hashCode dereference each of them.
         */
        public AppendParams(MimeMessage message, String folderName, Flags flags) {
            this.message = message;
            this.folderName = folderName;
            this.flags = flags;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AppendParams that = (AppendParams) o;

            if (!message.equals(that.message)) return false;
            if (!folderName.equals(that.folderName)) return false;
            return flags.equals(that.flags);

        }

        @Override
        public int hashCode() {
            int result = message.hashCode();
            result = 31 * result + folderName.hashCode();
            result = 31 * result + flags.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "Params{" +
                    "mMessage=" + message +
                    ", mFolderName='" + folderName + '\'' +
                    ", mFlags=" + flags +
                    '}';
        }
    }

    /**
     * A cancel is passed on as CancelledException instead of a normal CommandResult. The cancel observer is
     * always removed, even on failure, while the progress observer stays on the message.
     */
    protected CommandResult appendMessage(IMAPStore store) throws MessagingException, IOException, CancelledException {
        try {
            // The flags are added (true means set) on the wrapper before the append, so they
            // travel with the appended message.
            message.setFlags(((AppendParams) getParams()).flags, true);
            // Any append failure surfaces as a MessagingException, which executeCommand in the
            // base class maps to ERROR.
            store.getFolder(((AppendParams) getParams()).folderName).appendMessages(new Message[]{message});
        } catch (CancelledCommandObserver.CancelledCommandException ex) {
            throw new CancelledException();
        } finally {
            // After removal, later progress on the same message object no longer checks for
            // cancellation.
            message.removeObserver(cancelObserver);
        }
        return new CommandResult();
    }
}
