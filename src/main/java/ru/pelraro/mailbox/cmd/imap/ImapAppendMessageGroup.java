/*
 * Appends a MIME message with the given flags to an IMAP folder and relays upload progress to its
 * own observers. The folder is either named directly or resolved from a database id by a
 * LoadFolderDirect queued at the front, whose outcome onExecuteCommand turns into the folder's
 * full name or an early finish. Once the parent reports the store ready, the flags are combined
 * and an ImapAppendMessageToFolderCommand is queued; its result becomes the group result. The
 * group passes itself to that command, and progress arriving through updateProgress is halved
 * before reaching the observers.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import com.sun.mail.imap.IMAPStore;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;
import javax.mail.Flags;
import javax.mail.internet.MimeMessage;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.ObservableCommand;
import ru.pelraro.mailbox.cmd.ObserverSupport;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.attachments.AttachmentsUploader;
import ru.pelraro.mailbox.cmd.database.LoadFolderDirect;
import ru.pelraro.mailbox.cmd.server.AccountIdParams;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

class ImapAppendMessageGroup extends ImapCommandGroup implements ProgressObserver<AttachmentsUploader.ProgressData>, ObservableCommand<AttachmentsUploader.ProgressData> {

    private final MimeMessage message;
    /**
     * Not final because the id constructor leaves it null until the database load supplies the
     * folder's full name.
     */
    private String folderName;
    private final Flags.Flag[] flags;
    /**
     * Observer bookkeeping is delegated to an ObserverSupport, while the group itself acts as both
     * observer and observable.
     */
    private final ObservableCommand<AttachmentsUploader.ProgressData> observers = new ObserverSupport<>();

    @Override
    public void notifyObservers(AttachmentsUploader.ProgressData data) {
        notifyProgress(data);
    }

    @Override
    public void updateProgress(AttachmentsUploader.ProgressData data) {
        reportHalfProgress(data);
    }

    public ImapAppendMessageGroup(Context context, MailboxContext mailbox, long folderId, MimeMessage message, Flags.Flag[] flags) {
        super(context, mailbox);
        this.message = message;
        // Arrays.copyOf gives the group its own array, so later edits to the caller's array do not
        // change the flags appended.
        this.flags = Arrays.copyOf(flags, flags.length);
        final AccountIdParams params = new AccountIdParams<>(folderId, mailbox.getProfile().getLogin());
        // Queued at the front so the folder lookup runs before the provider selection the parent
        // constructor queued, and therefore before the store becomes ready.
        addCommandAtFront(new LoadFolderDirect(context, params));
    }

    public ImapAppendMessageGroup(Context context, MailboxContext mailbox, String folderName, MimeMessage message, Flags.Flag[] flags) {
        super(context, mailbox);
        this.message = message;
        this.flags = Arrays.copyOf(flags, flags.length);
        this.folderName = folderName;
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext delegate) {
        T result = super.onExecuteCommand(command, delegate);
        if (command instanceof LoadFolderDirect) {
            AsyncDbHandler.CommonResponse<MailBoxFolder, ?> response = (AsyncDbHandler.CommonResponse<MailBoxFolder, ?>) result;
            long folderId = ((LoadFolderDirect) command).getParams().getId();
            // A missing or failed database response ends the group with an ERROR that carries the
            // response.
            if (response == null || response.isFailed()) {
                finishWithStatus(new CommandStatus.ERROR<>(response));
            } else if (response.getObj() == null) {
                failFolderNotExist(folderId);
            } else {
                folderName = response.<MailBoxFolder>getObj().getFullName();
                // A folder row without a full name ends the group, so the append is never queued
                // with a null folder name.
                if (folderName == null) {
                    finishWithStatus(new CommandStatus.ERROR<>());
                }
            }
        } else if (command instanceof ImapAppendMessageToFolderCommand) {
            // Only the append command's result becomes the group result; the folder load only
            // feeds folderName.
            setResult(result);
        }
        return result;
    }

    protected void failFolderNotExist(long folderId) {
        finishWithStatus(new MailCommandStatus.ERROR_FOLDER_NOT_EXIST(folderId));
    }

    @Override
    protected void onStoreReady(IMAPStore store) {
        super.onStoreReady(store);
        Flags messageFlags = new Flags();
        for (Flags.Flag flag : flags) {
            messageFlags.add(flag);
        }
        // folderName is read at this moment, which is why the folder load must already have
        // finished; queuing it at the front ensures that.
        final ImapAppendMessageToFolderCommand.AppendParams params = new ImapAppendMessageToFolderCommand.AppendParams(message, folderName, messageFlags);
        addCommand(new ImapAppendMessageToFolderCommand(params, store, this));
    }

    public MimeMessage getMessage() {
        return message;
    }

    public String getFolderName() {
        return folderName;
    }

    @Override
    public void addObserver(ProgressObserver<AttachmentsUploader.ProgressData> observer) {
        observers.addObserver(observer);
    }

    @Override
    public void removeObserver(ProgressObserver<AttachmentsUploader.ProgressData> observer) {
        observers.removeObserver(observer);
    }

    @Override
    public List<ProgressObserver<AttachmentsUploader.ProgressData>> getObservers() {
        return observers.getObservers();
    }

    public void notifyProgress(AttachmentsUploader.ProgressData progressData) {
        observers.notifyObservers(progressData);
    }

    public void reportHalfProgress(AttachmentsUploader.ProgressData progressData){
        // Halves the reported progress, e.g. 800 becomes 400, and forwards it with the same
        // attachment name in a new ProgressData marked false.
        final long totalSize = progressData.getProgress() / 2;
        notifyProgress(new AttachmentsUploader.ProgressData(totalSize, progressData.getAttachName(), false));
    }
}
