/*
 * Sends a prepared MIME message through JavaMail's Transport, using the login and password from
 * the content host, on the single executor named "IMAP". The message is wrapped together with the
 * settings read from the context. All observer calls go to that wrapper, so progress from sending
 * reaches whoever registered here. For the length of one send a cancellation observer is also
 * attached. A cancel or a messaging error gives ERROR, and the observer is removed in both cases.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.List;

import javax.mail.MessagingException;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandResult;
import ru.pelraro.mailbox.cmd.ObservableCommand;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.attachments.AttachmentsUploader;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

class ImapSendMessageCommand extends Command<MimeMessage, CommandStatus<CommandResult>> implements ObservableCommand {

    /**
     * Attached only during sendMessage. Its CancelledCommandException is caught there and becomes
     * ERROR.
     */
    private final ProgressObserver<AttachmentsUploader.ProgressData> observer = new CancelledCommandObserver(this);
    private final ContentHost sendParams;
    private final ImapObservableMessage message;

    public ImapSendMessageCommand(Context context, MimeMessage message, ContentHost sendParams) {
        super(message);
        this.sendParams = sendParams;
        this.message = new SettingsAwareMessage(message, BaseSettingsActivity.getSettings(context));
    }

    @Override
    public void notifyObservers(Object data) {
        dispatchAttachment((AttachmentsUploader.ProgressData) data);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("IMAP");
    }

    @Override
    protected CommandStatus<CommandResult> onExecute(CommandContext context) {
        return sendMessage(context);
    }

    protected CommandStatus<CommandResult> sendMessage(CommandContext context) {
        CommandStatus<CommandResult> result;
        try {
            addObserver(observer);
            // Transport.send calls saveChanges on the message and then connects with the given
            // user and password.
            Transport.send(message, sendParams.getLogin(), sendParams.getPassword());
            result = new CommandStatus.OK<>(new CommandResult());
        } catch (MessagingException | CancelledCommandObserver.CancelledCommandException e) {
            // The exception is not kept, so callers only see a plain ERROR.
            result = new CommandStatus.ERROR<>();
        } finally {
            // Runs on success and on failure, so the cancellation observer does not stay on the
            // message after this send.
            removeObserver(observer);
        }
        return result;
    }

    @Override
    public void addObserver(ProgressObserver modelObserver) {
        message.addObserver(modelObserver);
    }

    @Override
    public void removeObserver(ProgressObserver modelObserver) {
        message.removeObserver(modelObserver);
    }

    @Override
    public List<ProgressObserver<AttachmentsUploader.ProgressData>> getObservers() {
        return message.getObservers();
    }

    public void dispatchAttachment(AttachmentsUploader.ProgressData progressData) {
        // Attachment progress is pushed through the message's attach observers, the same list that
        // addObserver fills.
        message.notifyAttachObservers(progressData);
    }

}
