/*
 * Sends one mail message as a chain of queued sub-commands. The constructor stamps an 8-character
 * unique message id onto editable parameters and queues either the send alone or an upload
 * followed by the send. The longer chain goes GetSendParamsCommand, then AttachmentsSendCommand
 * (removal, then upload), then BaseSendMailCommand. Each step's completion handler queues the next
 * step, or empties the queue on an ERROR or retry-limit result. onExecuteCommand guards every send
 * step with the retry counter and the alreadyDone flag, while nested steps read and replace the
 * shared parameters field.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.List;

import javax.annotation.CheckForNull;

import ru.pelraro.fragments.adapter.AttachmentsEditor;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.NavigationHost;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.RetryCounter;
import ru.pelraro.mailbox.cmd.RetryCounterImpl;
import ru.pelraro.mailbox.cmd.SendMailCallbackTarget;
import ru.pelraro.mailbox.cmd.attachments.AttachmentsRemover;
import ru.pelraro.mailbox.cmd.attachments.AttachmentsUploader;
import ru.pelraro.mailbox.cmd.server.BaseMailboxCommand;
import ru.pelraro.mailbox.cmd.server.BaseSendMailCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailParamsRequestCommand;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.HtmlFormatter;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.RandomIdGenerator;

@LogConfig(logLevel = Level.D, logTag = "ComplexSendMessage")
public class ComplexSendMessageCommand extends BaseMailboxCommand implements SendMailCallbackTarget, NavigationHost {
    protected static final Log LOG = Log.getLog(ComplexSendMessageCommand.class);
    /**
     * Its limit is read from settings at construction. It is reset in onExecute and checked before
     * every send step.
     */
    private final RetryCounter retryCounter;
    /**
     * Shared by all nested steps. GetSendParamsCommand replaces it with enriched editable
     * parameters, so steps built afterwards read the updated values.
     */
    protected SendMailParameters parameters;
    /**
     * Volatile so that isAlreadyDone() sees writes made while commands execute. It is set to true
     * just before a send step runs, so it stays true even if that send then fails.
     */
    private volatile boolean alreadyDone;

    /**
     * Order matters: the unique id is set before parameters is assigned, and initialize() runs
     * last because it reads parameters. A subclass override of initialize() runs before that
     * subclass's own fields are initialised.
     */
    public ComplexSendMessageCommand(Context context, MailboxContext mailbox, SendMailParameters mailParams) {
        super(context, mailbox);
        SendMailEditableParameters rawParams = mailParams.edit(getMailboxContext());
        rawParams.setUniqueMessageId(RandomIdGenerator.generate(8));
        parameters = rawParams;
        retryCounter = new RetryCounterImpl(BaseSettingsActivity.getSendRetryLimit(context));
        initialize();
    }

    @Override
    public long getTotalSize() {
        AttachmentsEditor editor = parameters.getAttachmentsEditor();
        return editor.calculateSize(editor.getAttachmentsToUpload());
    }

    /**
     * The default path skips the send-params request. It queues either the send alone or
     * upload-then-send, and subclasses may override it to queue a different first step.
     */
    protected void initialize() {
        sendWithAttachments();
    }

    /**
     * Queues the send-params request, whose success queues the attachments step, which in turn
     * queues the send.
     */
    protected void addMailParamsCommand() {
        addCommand(createMailParamsCommand());
    }

    protected void addAttachmentsCommand() {
        addCommand(createAttachmentsCommand());
    }

    protected void addSendMessageCommand() {
        addCommand(new BaseSendMailCommand(mContext, parameters));
    }

    @Override
    protected void onDone() {
        super.onDone();
        if (!isCancelled() && statusOK()) {
            LOG.d("Message with id '" + parameters.getMessageId() + "' has been sent successfully");
        } else {
            LOG.d("Message sending has been cancelled or status is not OK");
        }
    }

    protected Command createAttachmentsCommand() {
        return new AttachmentsSendCommand(mContext, getMailboxContext());
    }

    private Command createMailParamsCommand() {
        return new GetSendParamsCommand(mContext, getMailboxContext());
    }

    @Override
    public boolean isAlreadyDone() {
        return alreadyDone;
    }

    /**
     * Only these two statuses stop the chain. Any other non-OK result, such as CANCELLED, is not
     * treated as an error by the completion handlers.
     */
    private static boolean isError(Object obj) {
        return obj instanceof CommandStatus.ERROR_RETRY_LIMIT_EXCEEDED ||
                obj instanceof CommandStatus.ERROR;
    }

    /**
     * With an empty upload list the send is queued at once. Otherwise the send joins the queue
     * only from the upload step's completion handler, after the upload has completed.
     */
    private void sendWithAttachments() {
        if (parameters.getAttachmentsEditor().getAttachmentsToUpload().isEmpty()) {
            addSendMessageCommand();
        } else {
            addCommand(new UploadAttachmentsCommand(
                    mContext,
                    getMailboxContext(),
                    parameters.getMessageId(),
                    parameters.getAttachmentsEditor().getAttachmentsToUpload(),
                    parameters.getProgressListener()) {

                // Runs UploadAttachmentsCommand's own handler first, which may already clear the
                // queue on error, then repeats the check to decide on the send. A result that is
                // neither an error nor OK still queues the send.
                @Override
                protected void onExecutionComplete() {
                    super.onExecutionComplete();
                    if (isError(getResult())) {
                        clearCommands();
                    } else {
                        addSendMessageCommand();
                    }
                }
            });
        }
    }

    @Override
    @CheckForNull
    @javax.annotation.Nullable
    protected <T> T onExecuteCommand(Command<?, T> cmd, CommandContext cmdCtx) {
        if (cmd instanceof BaseSendMailCommand) {
            if (!retryCounter.canRetry()) {
                cancelSending();
                return null;
            } else {
                alreadyDone = true;
            }
        }

        T result = super.onExecuteCommand(cmd, cmdCtx);

        if (cmd instanceof BaseSendMailCommand) {
            if (isError(result)) {
                clearCommands();
            } else if (statusOK() || ((BaseSendMailCommand) cmd).isAlreadyDone()) {
                alreadyDone = true;
                onSendSuccess();
            }
        }

        return result;
    }

    /**
     * Sets a CANCELLED result, marks the command cancelled and drops every queued step, so
     * onDone() takes its cancelled branch.
     */
    private void cancelSending() {
        setResult(new CommandStatus.CANCELLED<>());
        setCancelled(true);
        removeAllCommands();
    }

    /**
     * Called from onExecuteCommand once a send step is judged successful; it does nothing here.
     */
    protected void onSendSuccess() {

    }

    /**
     * Wrapper over removeAllCommands() that the nested step classes call from their completion
     * handlers when a step fails.
     */
    final void clearCommands() {
        removeAllCommands();
    }

    @Override
    @Nullable
    protected Object onExecute(CommandContext cmdCtx) {
        // Reset at the start of every run, so the retry limit is counted afresh for each
        // execution.
        retryCounter.reset();
        return super.onExecute(cmdCtx);
    }

    /**
     * Its handler only inspects the result: an error clears the queue and success is logged. It
     * queues nothing further itself.
     */
    private class RemoveAttachmentsCommand extends AttachmentsRemover {
        protected RemoveAttachmentsCommand(Context context, MailboxContext mailboxContext, String messageId, List<String> attachmentNames) {
            super(context, mailboxContext, messageId, attachmentNames);
        }

        @Override
        protected void onExecutionComplete() {
            if (isError(getResult())) {
                clearCommands();
            } else if (statusOK()) {
                LOG.d("All attachments have been removed from server successfully");
            }
        }
    }

    /**
     * Used both on the upload-then-send path, where an anonymous subclass adds the send, and
     * inside AttachmentsSendCommand, where the parent step queues the send.
     */
    private class UploadAttachmentsCommand extends AttachmentsUploader {
        protected UploadAttachmentsCommand(Context context, MailboxContext mailboxContext, String messageId, List<MailAttacheEntry> attachmentEntries, ProgressObserver<AttachmentsUploader.ProgressData> observer) {
            super(context, mailboxContext, messageId, attachmentEntries, observer);
        }

        @Override
        protected void onExecutionComplete() {
            if (isError(getResult())) {
                clearCommands();
            } else if (statusOK()) {
                LOG.d("All attachments have been uploaded on server successfully");
            }
        }
    }

    /**
     * Groups attachment changes for parameters.getMessageId(), with removal queued before upload.
     * Each one is added only when its list is non-empty, and the lists are read once, in the
     * constructor.
     */
    protected class AttachmentsSendCommand extends BaseMailboxCommand {
        protected AttachmentsSendCommand(Context context, MailboxContext mailbox) {
            super(context, mailbox);
            addRemoveCommand();
            addUploadCommand();
        }

        private void addRemoveCommand() {
            List<String> attachmentNames = getAttachmentNames();
            if (!attachmentNames.isEmpty()) {
                addCommand(new RemoveAttachmentsCommand(mContext, getMailboxContext(), parameters.getMessageId(), attachmentNames));
            }
        }

        private void addUploadCommand() {
            List<MailAttacheEntry> attachmentEntries = getAttachmentEntries();
            if (!attachmentEntries.isEmpty()) {
                addCommand(new UploadAttachmentsCommand(mContext, getMailboxContext(), parameters.getMessageId(), attachmentEntries, parameters.getProgressListener()));
            }
        }

        protected List<String> getAttachmentNames() {
            return parameters.getAttachmentsEditor().getAttachmentsToRemove();
        }

        private List<MailAttacheEntry> getAttachmentEntries() {
            return parameters.getAttachmentsEditor().getAttachmentsToUpload();
        }

        @Override
        protected void onExecutionComplete() {
            if (isError(getResult())) {
                clearCommands();
            } else {
                addSendMessageCommand();
            }
        }
    }

    /**
     * Requests sending parameters keyed by getSendingModeMessageId(). The constructor reads
     * parameters, so that field must already be set.
     */
    protected class GetSendParamsCommand extends MailParamsRequestCommand {
        public GetSendParamsCommand(Context context, MailboxContext mailbox) {
            super(context, new MailParamsRequestCommand.Params(mailbox, parameters.getSendingModeMessageId()));
        }

        @Override
        protected void onExecutionComplete() {
            // On OK, the result is applied to editable parameters: the bundle message id, body
            // HTML with inline attachments turned into cid links, and the server attachment list.
            // Only then is parameters replaced and the attachments step built, so it sees the
            // server attachments when reading its remove and upload lists.
            super.onExecutionComplete();
            if (isError(getResult())) {
                clearCommands();
            } else if (statusOK()) {
                SendMailEditableParameters rawParams = parameters.edit(getMailboxContext());
                rawParams.setBundleMessageId(((MailParamsRequestCommand.MailParamsResult) getOkData()).getMessageId());
                List<Attach> inlineAttaches = ((MailParamsRequestCommand.MailParamsResult) getOkData()).getInlineAttachments();
                HtmlFormatter.FormatterParams formatterParams = new HtmlFormatter.FormatterParams();
                HtmlFormatter htmlFormatter = new HtmlFormatter(formatterParams);
                String bodyHtml = htmlFormatter.replaceAttachesWithCidLinks(parameters.getMessageBodyHtml(), inlineAttaches);
                rawParams.setMessageBodyHtml(bodyHtml);
                LOG.d("Get params command has been done successfully. Bundle message id = '" + rawParams.getMessageId()
                        + "', which will be used for attachments uploading.");
                rawParams.getAttachmentsEditor().setServerAttachments(((MailParamsRequestCommand.MailParamsResult) getOkData()).getAttachments());
                parameters = rawParams;
                // Explicitly targets the outer command's queue.
                ComplexSendMessageCommand.this.addCommand(createAttachmentsCommand());
            }
        }
    }
}
