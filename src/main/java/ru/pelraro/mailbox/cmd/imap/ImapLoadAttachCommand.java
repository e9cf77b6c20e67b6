/*
 * Downloads one attachment part of a stored message to a local file through an
 * AttachmentFileReceiver, which also keeps the progress observers. If the receiver already has a
 * ready file, that file is returned with no server contact. Otherwise the message id is parsed
 * into a folder name and UID, the folder is opened read-only and the message is found by UID. The
 * part id is then turned into a list of body-part indexes and walked down the MIME tree, and the
 * part's stream is handed to the receiver. Cancelling also aborts the receiver.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;
import com.sun.mail.imap.IMAPStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.mail.Folder;
import javax.mail.MessageRemovedException;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;

import ru.pelraro.mailbox.cmd.AttachmentFileReceiver;
import ru.pelraro.mailbox.cmd.ObservableCommand;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.BaseServerCommand.AttachProgress;
import ru.pelraro.mailbox.cmd.BaseServerCommand.AttachResult;
import ru.pelraro.mailbox.cmd.BaseServerCommand.AttachmentInfo;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailboxContext;

class ImapLoadAttachCommand extends ImapCommand implements ObservableCommand {
    private final AttachmentFileReceiver attachLoader;

    public ImapLoadAttachCommand(Context context, MailboxContext mailboxContext, LoadAttachParams param, IMAPStore store) {
        super(param, store);
        attachLoader = new AttachmentFileReceiver(context, mailboxContext, param);
    }

    @Override
    protected Object execute(IMAPStore store) throws MessagingException, IOException, CancelledException {
        return loadAttachment(store);
    }

    @Override
    public void notifyObservers(Object progress) {
        // The progress must be an AttachProgress, or a ClassCastException follows.
        publishProgress((AttachProgress) progress);
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        // loadAttachment never calls throwIfCancelled, so a cancel reaches a running download only
        // through this abort.
        attachLoader.abort();
    }

    protected AttachResult loadAttachment(IMAPStore store) throws MessagingException, IOException {
        if (attachLoader.isFileReady()) {
            File file = attachLoader.getFile();
            // One progress report with the full file length lets observers see completion for a
            // cached file.
            attachLoader.notifyProgress(new AttachProgress(file.length()));
            return new AttachResult(file);
        }
        MessagePath path = getValuesConverter().parseMessageId(((LoadAttachParams) getParams()).getMsgId());
        IMAPFolder msgFolder = (IMAPFolder) store.getFolder(path.getFolderName());
        try {
            msgFolder.open(Folder.READ_ONLY);
            IMAPMessage message = (IMAPMessage) msgFolder.getMessageByUID(path.getUid());
            if (message == null) {
                // MessageRemovedException is a MessagingException, so a missing UID ends as an
                // ERROR status.
                throw new MessageRemovedException("Message not found on server");
            }
            InputStream inputStream = openAttachmentStream(message);
            attachLoader.receive(inputStream);
            // Both checks must pass. A receive that was aborted or that wrote nothing ends as an
            // IOException, and so as ERROR.
            if (!attachLoader.isWritten() || !attachLoader.isFileReady()) {
                throw new IOException("Could not receive attachment " + ((LoadAttachParams) getParams()).getPartId());
            }
            return new AttachResult(attachLoader.getFile());
        } finally {
            // Closes without expunge, which matches the read-only open.
            closeFolder(msgFolder);
        }
    }

    private InputStream openAttachmentStream(IMAPMessage message) throws MessagingException, IOException {
        List<Integer> way = getValuesConverter().parsePartId(((LoadAttachParams) getParams()).getPartId()).getPartIndexes();
        // The first parsed index is dropped and the walk starts at the message. For example,
        // indexes [0, 1, 0] become [1, 0], which means body part 1 of the message and then part 0
        // inside it. The list must be mutable, because the walk removes entries.
        way.remove(0);
        return findAttachmentPart(message, way);
    }

    private InputStream findAttachmentPart(Part part, List<Integer> way) throws MessagingException, IOException {
        // Each multipart level consumes one 0-based index. A leaf reached with indexes left gives
        // "Bad message structure". A multipart reached with no indexes left returns the stream of
        // the whole multipart.
        if (part.isMimeType("multipart/*") && way.size() > 0) {
            Multipart multipart = (Multipart) part.getContent();
            int partNumber = way.get(0);
            way.remove(0);
            return findAttachmentPart(multipart.getBodyPart(partNumber), way);
        } else {
            if (way.size() == 0) {
                return part.getInputStream();
            } else {
                throw new IOException("Bad message structure");
            }
        }
    }

    @Override
    public void addObserver(ProgressObserver observer) {
        attachLoader.addObserver(observer);
    }

    @Override
    public void removeObserver(ProgressObserver observer) {
        attachLoader.removeObserver(observer);
    }

    @Override
    public List<ProgressObserver<AttachProgress>> getObservers() {
        return attachLoader.getObservers();
    }

    public void publishProgress(AttachProgress progress) {
        attachLoader.notifyProgress(progress);
    }

    public static class LoadAttachParams implements AttachmentInfo {
        private final String from;
        private final String msgId;
        private final String fileName;
        private final MailAttacheEntry attach;
        /**
         * The attachment's hash is computed once at construction. equals compares it first as a
         * quick reject and then compares all the fields.
         */
        private final int attachHash;

        public LoadAttachParams(String from, String msgId, MailAttacheEntry attach) {
            this.from = from;
            this.msgId = msgId;
            // attach must be non-null. The from, msgId and fileName fields must also be non-null
            // for equals and hashCode.
            attachHash = attach.hashCode();
            this.fileName = attach.getFullName();
            this.attach = attach;
        }

        @Override
        public String getFrom() {
            return from;
        }

        @Override
        public String getMsgId() {
            return msgId;
        }

        @Override
        public String getFileName() {
            return fileName;
        }

        @Override
        public AttachInformation getAttach() {
            return attach;
        }


        public String getPartId() {
            return attach.getPartId();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final LoadAttachParams params = (LoadAttachParams) o;

            if (attachHash != params.attachHash) return false;
            if (!from.equals(params.from)) return false;
            if (!msgId.equals(params.msgId)) return false;
            if (!fileName.equals(params.fileName)) return false;
            if (!attach.equals(params.attach)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = from.hashCode();
            result = 31 * result + msgId.hashCode();
            result = 31 * result + attachHash;
            result = 31 * result + fileName.hashCode();
            result = 31 * result + attach.hashCode();
            return result;
        }
    }
}
