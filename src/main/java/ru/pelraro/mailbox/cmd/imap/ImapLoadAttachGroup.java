/*
 * Downloads one attachment of a message over IMAP while reporting progress to a given observer.
 * The constructor wraps the attachment data in an AttachRequest and queues an ImapCommandSelector
 * at the front. If that yields an AttachResult with no error, it becomes the OK result and every
 * remaining command, including provider selection and login, is removed. Otherwise the base group
 * connects, onStoreReady queues an ImapLoadAttachCommand carrying the observer, and its result
 * becomes the group result.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import com.sun.mail.imap.IMAPStore;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.BaseServerCommand;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailAttacheEntryVirtual;
import ru.pelraro.mailbox.content.MailboxContext;

class ImapLoadAttachGroup extends ImapCommandGroup implements BaseServerCommand.AttachRequestSource {

    /**
     * Built once and shared by the selector, the load command and getAttachRequest.
     */
    private final AttachRequest params;
    private final ProgressObserver<BaseServerCommand.AttachProgress> observer;
    private final Context context;
    private final MailboxContext mailboxContext;

    public ImapLoadAttachGroup(Context context, MailboxContext mailboxContext, String from, String msgId, Attach attach, ProgressObserver<BaseServerCommand.AttachProgress> observer) {
        super(context, mailboxContext);
        this.context = context;
        this.mailboxContext = mailboxContext;
        this.observer = observer;
        // The file name is the attachment's full name, and the entry is a virtual wrapper around
        // the same attachment.
        params = new AttachRequest(from, msgId, attach.getFullName(), new MailAttacheEntryVirtual(attach));
        addCommandAtFront(new ImapCommandSelector(context, mailboxContext, params));
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext delegate) {
        final T result = super.onExecuteCommand(command, delegate);
        if (command instanceof ImapCommandSelector) {
            // Any other outcome, a non-AttachResult or one with an error, falls through to the
            // server download path.
            if (result instanceof BaseServerCommand.AttachResult && ((BaseServerCommand.AttachResult) result).getError() == null) {
                setResult(new CommandStatus.OK<>(result));
                // Removing the queued commands right after setting the result keeps the group from
                // connecting to the server at all.
                removeAllCommands();
            }
        } else if (command instanceof ImapLoadAttachCommand) {
            setResult(result);
        }
        return result;
    }

    @Override
    protected void onStoreReady(IMAPStore store) {
        super.onStoreReady(store);
        ImapLoadAttachCommand cmd = new ImapLoadAttachCommand(context, mailboxContext,
                new ImapLoadAttachCommand.LoadAttachParams(params.getFrom(), params.getMsgId(), params.getAttachEntry()), store);
        // The observer is attached before the command is queued, so it receives the first progress
        // report.
        cmd.addObserver(observer);
        addCommand(cmd);
    }

    @Override
    public BaseServerCommand.AttachmentInfo getAttachRequest() {
        return params;
    }

    /**
     * Immutable holder of the request data, exposed to other commands through
     * BaseServerCommand.AttachmentInfo.
     */
    private static class AttachRequest implements BaseServerCommand.AttachmentInfo {
        private final String from;
        private final String msgId;
        private final String fileName;
        private final MailAttacheEntry attachEntry;

        private AttachRequest(String from, String msgId, String fileName, MailAttacheEntry attachEntry) {
            this.from = from;
            this.msgId = msgId;
            this.fileName = fileName;
            this.attachEntry = attachEntry;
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
            // Returns the same entry as getAttachEntry, typed as AttachInformation.
            return getAttachEntry();
        }

        public MailAttacheEntry getAttachEntry() {
            return attachEntry;
        }
    }
}
