/*
 * Loads a message's attachments from the IMAP server into local files and passes their progress on
 * to this command's own observers. The constructor queues a database read of the message content,
 * and once the store is ready one load command is queued per entry. onExecuteCommand inspects each
 * finished command. The database read supplies the sender address used in every load's parameters.
 * The group's result becomes the list of local files when the last queued load succeeds, and any
 * failed step ends the group with its status.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import com.sun.mail.imap.IMAPStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.ObservableCommand;
import ru.pelraro.mailbox.cmd.ObservableDelegate;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.BaseServerCommand;
import ru.pelraro.mailbox.cmd.attachments.AttachmentsUploader;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailAttacheEntryLocalFile;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;

class ImapLoadAttachmentsCommand extends ImapCommandGroup implements ProgressObserver, ObservableCommand {

    private final List<MailAttacheEntry> entries;
    private final MailboxContext mailboxContext;
    private final Context context;
    /**
     * Filled in completion order. This same list, not a copy, becomes the group's result.
     */
    private final List<MailAttacheEntry> loadedAttachments = new ArrayList<>();
    private final ImapValuesConverter converter = new ImapValuesConverter();
    private final ObservableCommand<AttachmentsUploader.ProgressData> observers = new ObservableDelegate<>();
    /**
     * The load queued last. Its success is what completes the group.
     */
    private Command<?, ?> lastCommand;
    private String from;
    /**
     * Maps each load command back to its entry, both for the name used in progress reports and for
     * building the local-file entry.
     */
    private Map<Command<?, ?>, MailAttacheEntry> commandEntries = new HashMap<>();
    /**
     * The entry currently loading. It is set just before its load runs so that progress reports
     * name it.
     */
    private String fullName;
    /**
     * Declared size of the entry that finished most recently. onProgress adds it to the byte count
     * of the load in progress.
     */
    private long fileSize;

    @Override
    public void notifyObservers(Object data) {
        // Throws ClassCastException for data that is not ProgressData.
        dispatchAttachment((AttachmentsUploader.ProgressData) data);
    }

    @Override
    public void updateProgress(Object data) {
        // Called by each load command, because createLoadCommand registers this command as their
        // observer.
        onProgress((BaseServerCommand.AttachProgress) data);
    }

    public ImapLoadAttachmentsCommand(Context context, MailboxContext mailboxContext, List<MailAttacheEntry> entries, String id) {
        super(context, mailboxContext);
        this.context = context;
        this.mailboxContext = mailboxContext;
        this.entries = entries;
        final String login = this.mailboxContext.getProfile().getLogin();
        // With no id or no entries nothing is queued, and the result is an empty OK list straight
        // away.
        if (id != null && !entries.isEmpty()) {
            // Placed at the front so the message content is read before any other queued step.
            addCommandAtFront(new SelectMailContent(ImapLoadAttachmentsCommand.this.context, new SelectMailContent.ContentParams(id, login)));
        } else {
            removeAllCommands();
            setResult(new CommandStatus.OK<>(Collections.emptyList()));
        }
    }

    @Override
    protected void onStoreReady(IMAPStore store) {
        // The superclass runs first, so the loads are appended after whatever it queues. from is
        // read while each load is built, so the sender must be set by then.
        super.onStoreReady(store);
        for (MailAttacheEntry entry : entries) {
            addCommand(createLoadCommand(entry, store));
        }
    }

    private Command<?, ?> createLoadCommand(MailAttacheEntry entry, IMAPStore store) {
        // The entry's part id locates the message part, and that part supplies the message id the
        // load needs.
        MessagePartRef messagePartRef = converter.findPart(entry.getPartId()).getPartRef();
        ImapLoadAttachCommand.LoadAttachParams params = new ImapLoadAttachCommand.LoadAttachParams(from, converter.getMessageId(messagePartRef), entry);
        ImapLoadAttachCommand command = new ImapLoadAttachCommand(context, mailboxContext, params, store);
        command.addObserver(this);
        lastCommand = command;
        commandEntries.put(command, entry);
        return command;
    }

    @Override
    @Nullable
    protected <T> T onExecuteCommand(final Command<?, T> command, CommandContext context) {
        // Set before the load runs so that progress during the load carries this entry's name.
        if (command instanceof ImapLoadAttachCommand) {
            this.fullName = commandEntries.get(command).getFullName();
        }
        T result = super.onExecuteCommand(command, context);
        if (command instanceof SelectMailContent) {
            onMessageFetched(result, (AsyncDbHandler.CommonResponse<MailMessageContent, Integer>) result);
        } else if (command instanceof ImapLoadAttachCommand) {
            onAttachmentLoaded(command, result, (CommandStatus<BaseServerCommand.AttachResult>) result);
        }
        return result;
    }

    private <T> void onAttachmentLoaded(Command<?, T> command, T result, CommandStatus<BaseServerCommand.AttachResult> result1) {

        // A non-OK status skips the list entirely and ends the whole group.
        if (result instanceof CommandStatus.OK) {
            BaseServerCommand.AttachResult data = result1.getData();
            File file = data.getFile();
            MailAttacheEntry entry = commandEntries.get(command);
            // Keeps the original name and content id but takes the size, path and URI from the
            // downloaded file.
            MailAttacheEntryLocalFile value = new MailAttacheEntryLocalFile(file.length(), entry.getFullName(), file.getAbsolutePath(), file.toURI().toString(), entry.getCid());
            loadedAttachments.add(value);
            // Uses the size declared on the entry, not the file length.
            this.fileSize = ((ImapLoadAttachCommand.LoadAttachParams) ((ImapLoadAttachCommand) command).getParams()).getAttach().getFileSizeInBytes();

            // An earlier load that succeeds only adds to the list. The result is set once the last
            // one is done.
            if (command == lastCommand) {
                setResult(new CommandStatus.OK<List<MailAttacheEntry>>(loadedAttachments));
            }
        } else {
            finishWithStatus((CommandStatus<?>) result);
        }

    }

    private <T> void onMessageFetched(T result, AsyncDbHandler.CommonResponse<MailMessageContent, Integer> result1) {

        // A null response, a failed response or a missing item ends the group as ERROR wrapping
        // the raw result, so no sender is recorded.
        if (result1 == null || result1.isFailed() || result1.getItem() == null) {
            finishWithStatus(new CommandStatus.ERROR<>(result));
            return;
        }
        from = result1.getItem().getFrom();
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

    public void dispatchAttachment(AttachmentsUploader.ProgressData progressData) {
        observers.notifyObservers(progressData);
    }

    public void onProgress(BaseServerCommand.AttachProgress progress) {
        // Example: after a 1000-byte entry finishes, progress of 200 on the next load is reported
        // as 1200 under that entry's name.
        AttachmentsUploader.ProgressData data = new AttachmentsUploader.ProgressData(this.fileSize + progress.getProgress(), fullName);
        dispatchAttachment(data);
    }
}
