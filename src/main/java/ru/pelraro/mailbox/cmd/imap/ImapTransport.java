/*
 * Serves the IMAP side of the Transport interface by turning each mailbox operation into a command
 * object for the caller to run. The constructor fills a table of send factories keyed by message
 * type and send reason, and createSendCommand picks its factory from that table. Each factory
 * builds its own parameter class, copies the shared send fields into it, and wraps it in a
 * composite command. Unsubscribe throws, and thread loading returns an EmptyCommand. Logout clears
 * the stored password, ends the cached session if one exists, and runs a fresh command group for
 * the account on the main thread.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.accounts.Account;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.BaseServerCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.MarkNoSpamRequest;
import ru.pelraro.mailbox.cmd.MarkSpamRequest;
import ru.pelraro.mailbox.cmd.MoveFlagFoldersCommand;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.attachments.AttachmentsUploader;
import ru.pelraro.mailbox.cmd.sendmessage.DraftEditSendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.DraftNewEditSendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.DraftReplySendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.DraftSendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.ForwardSendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.ReplySendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailEditableParameters;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParametersImpl;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.EmptyCommand;
import ru.pelraro.mailbox.cmd.server.LoadPreviewCommand;
import ru.pelraro.mailbox.cmd.server.PreviewLoadCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SendMessageParams;
import ru.pelraro.mailbox.content.Transport;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.SendCommandFactoryBuilder;
import ru.pelraro.util.bitmapfun.upgrade.ImageRequest;

public class ImapTransport implements Transport {

    /**
     * Filled only in the constructor and only read afterwards, by createSendCommand.
     */
    private final SendCommandFactoryBuilder factoryBuilder = new SendCommandFactoryBuilder();

    /**
     * Twelve type and reason pairs are registered. REPLY, REPLY_ALL and SMART_REPLY share the same
     * reply factories. A DRAFT reason on NEW_MAIL or DRAFT goes to the draft-edit factory, while
     * FORWARD with DRAFT goes to DraftNewEditSendFactory.
     */
    public ImapTransport() {
        factoryBuilder.addFactory(SendMessageType.NEW_MAIL, SendMessageReason.NEW_MAIL, new NewMailSendFactory());
        factoryBuilder.addFactory(SendMessageType.NEW_MAIL, SendMessageReason.DRAFT, new DraftEditSendFactory());
        factoryBuilder.addFactory(SendMessageType.REPLY, SendMessageReason.NEW_MAIL, new ReplySendFactory());
        factoryBuilder.addFactory(SendMessageType.REPLY, SendMessageReason.DRAFT, new DraftReplySendFactory());
        factoryBuilder.addFactory(SendMessageType.REPLY_ALL, SendMessageReason.NEW_MAIL, new ReplySendFactory());
        factoryBuilder.addFactory(SendMessageType.REPLY_ALL, SendMessageReason.DRAFT, new DraftReplySendFactory());
        factoryBuilder.addFactory(SendMessageType.SMART_REPLY, SendMessageReason.NEW_MAIL, new ReplySendFactory());
        factoryBuilder.addFactory(SendMessageType.SMART_REPLY, SendMessageReason.DRAFT, new DraftReplySendFactory());
        factoryBuilder.addFactory(SendMessageType.FORWARD, SendMessageReason.NEW_MAIL, new ForwardSendFactory());
        factoryBuilder.addFactory(SendMessageType.FORWARD, SendMessageReason.DRAFT, new DraftNewEditSendFactory());
        factoryBuilder.addFactory(SendMessageType.DRAFT, SendMessageReason.NEW_MAIL, new DraftSendFactory());
        factoryBuilder.addFactory(SendMessageType.DRAFT, SendMessageReason.DRAFT, new DraftEditSendFactory());
    }

    @Override
    public boolean isValidMessageId(String messageId) {
        // A new converter is created on each call to validate the id.
        return new ImapValuesConverter().isValidMessageId(messageId);
    }

    @Override
    public Command<?, ?> createLoadFoldersCommand(Context context, MailboxContext mailboxContext) {
        return new AppServices(context, mailboxContext);
    }

    @Override
    public Command<?, ?> createLoadMessagesRequestCommand(Context context, LoadMailsParams<Long> loadMailsParams, RequestInitiator initiator) {
        return new ImapLoadMailsAndFoldersCommand(context, loadMailsParams, initiator);
    }

    @Override
    public Command<?, ?> createLoadMessageContentCommand(Context context, MailboxContext mailboxContext, String mailId, RequestInitiator initiator) {
        return new ImapLoadMessageGroup(context, mailboxContext, mailId);
    }

    @Override
    public Command<?, ?> createLoadAttachCmd(Context context, MailboxContext mailboxContext, String mailId, String id,
                                             AttachInformation attachInformation,
                                             ProgressObserver<BaseServerCommand.AttachProgress> attachmentLoadCommand) {
        // Assumes the attach information is an Attach. Other implementations fail the cast with a
        // ClassCastException.
        return new ImapLoadAttachGroup(context, mailboxContext, mailId, id, (Attach) attachInformation, attachmentLoadCommand);
    }

    @Override
    public List<Command<?, ?>> createSyncChangesCommands(Context context, MailboxContext mailboxContext, boolean spamFilterEnabled) {
        // Returns a fixed-size list holding four commands in this order. Callers cannot add or
        // remove entries.
        return Arrays.<Command<?, ?>>asList(new ImapMarkAndFlagMailsCommand(context, mailboxContext),
                new MarkSpamRequest(context, mailboxContext, spamFilterEnabled),
                new MarkNoSpamRequest(context, mailboxContext, spamFilterEnabled),
                new MoveFlagFoldersCommand(context, mailboxContext, spamFilterEnabled));
    }

    @Override
    public Command<?, ? extends CommandStatus<?>> createMoveCommand(Context context, MailboxContext mailboxContext, MailBoxFolder folder, String[] mids) {
        // A folder id of -1 selects the delete group for the messages; any other id moves them
        // there, for example id 5. The raw Command casts fit both groups to the declared return
        // type.
        return folder.getId().longValue() != -1L
                ? (Command) new ImapMoveMessagesCommand(context, mailboxContext, folder, mids)
                : (Command) new ImapDeleteMessagesGroup(context, mailboxContext, mids);
    }

    @Override
    public Command<?, ? extends CommandStatus<?>> createMarkSpamCommand(Context context, MailboxContext mailboxContext, String[] mids) {
        // Spam marking for IMAP goes through ImapFolderLookupCommand with the given message ids.
        return (Command) new ImapFolderLookupCommand(context, mailboxContext, mids);
    }

    @Override
    public Command<?, ? extends CommandStatus<?>> createMarkNoSpamCommand(Context context, MailboxContext mailboxContext, String[] mids) {
        return (Command) new ImapMarkNoSpamCommand(context, mailboxContext, mids);
    }

    @Override
    public Command<?, ?> createClearFolderCommand(Context context, MailboxContext mailboxContext, long folderId) {
        return new ImapClearFolderGroup(context, mailboxContext, folderId);
    }

    @Override
    public Command<?, ? extends CommandStatus<?>> createUnsubscribeCommand(Context context, MailboxContext mailboxContext, String[] mids) {
        // Always throws, so callers must not request unsubscribe for IMAP accounts.
        throw new RuntimeException("Not supported for IMAP");
    }

    @Override
    public CompositeCommand createSendCommand(Context context, MailboxContext mailboxContext,
                                              SendMessageParams sendParams,
                                              ProgressObserver progressObserver) {
        // Chooses the factory by the pair of send type and send reason carried in the params. It
        // then passes the progress observer through to the command.
        return factoryBuilder.getFactory(sendParams.getSendMessageType(), sendParams.getSendMessageReason())
                .createSendCommand(context, mailboxContext, sendParams, progressObserver);
    }

    @Override
    public Command<?, ?> createSearchCommand(Context context, MailboxContext mailboxContext, int folderId,
                                             int folderType, int from, int count, MailboxSearch mailboxSearch) {
        // Integer division gives the page number. For example, folderId 0 and from 250 give (0 +
        // 250 + 100) / 100 = 3, and from 0 to 99 give page 1.
        int pageNumber = (folderId + from + 100) / 100;
        return new ImapSearchFlowCommand(context, mailboxContext, pageNumber, folderType, mailboxSearch);
    }

    @Override
    public LoadPreviewCommand createLoadPreviewCommand(Context context, MailboxContext mailboxContext, ImageRequest request, OutputStream outputStream) {
        // The preview is fetched from the request's URL and written into the caller's stream.
        return new PreviewLoadCommand(outputStream,
                context,
                new LoadPreviewCommand.Params(
                        mailboxContext,
                        request.getUrl()));
    }

    @Override
    public Command<?, ?> createLoadThreadsRequestCommand(Context context, LoadMailsParams<Long> loadMailsParams, RequestInitiator initiator) {
        // Threads are not loaded over IMAP, so the caller gets a command that does nothing.
        return new EmptyCommand();
    }

    @Override
    public boolean logout(final Context context, final Account account) {
        // The stored password is cleared first, so any login after this point has no saved
        // credentials to use.
        Authenticator.from(context).setPassword(account, null);
        final RequestArbiter arbiter = RequestArbiter.from(context);
        // The session cache controller is looked up from the arbiter and logged out only if one is
        // registered.
        ImapSessionCacheController imapSessionCacheController = arbiter.getCommand(ImapSessionCacheController.class);
        if (imapSessionCacheController != null) {
            imapSessionCacheController.logout();
        }
        // Posted to the main looper, so the new command group is built and executed on the main
        // thread after logout has returned. Its mailbox context is built from the account name
        // alone.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                BaseMailboxContext mailboxContext = new BaseMailboxContext(new MailboxProfile(account.name));
                new ImapCommandGroup(context, mailboxContext).execute(arbiter);
            }
        });
        // Reports success whatever happened above.
        return true;
    }

    /**
     * Handles the DRAFT type with the NEW_MAIL reason. It uses the same command as new mail but
     * with draft parameters.
     */
    private static class DraftSendFactory extends BaseSendFactory {

        @Override
        public CompositeCommand createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams sendParams, ProgressObserver<AttachmentsUploader.ProgressData> progressObserver) {
            SendMailEditableParameters commandParameters = new DraftSendMailParameters(mailboxContext);
            commandParameters.setProgressListener(progressObserver);
            copyParams(sendParams, commandParameters);
            return new ImapNewMessageCommand(context, mailboxContext, commandParameters);
        }
    }

    /**
     * Registered only for FORWARD with the DRAFT reason.
     */
    private static class DraftNewEditSendFactory extends BaseSendFactory {

        @Override
        public CompositeCommand createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams sendParams, ProgressObserver<AttachmentsUploader.ProgressData> progressObserver) {
            SendMailEditableParameters commandParameters = new DraftNewEditSendMailParameters(mailboxContext);
            commandParameters.setProgressListener(progressObserver);
            copyParams(sendParams, commandParameters);
            return new FlurryBannerBinder(context, mailboxContext, commandParameters);
        }
    }

    /**
     * Handles forwards with the NEW_MAIL reason.
     */
    private static class ForwardSendFactory extends BaseSendFactory {

        @Override
        public CompositeCommand createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams sendParams, ProgressObserver<AttachmentsUploader.ProgressData> progressObserver) {
            SendMailEditableParameters commandParameters = new ForwardSendMailParameters(mailboxContext);
            commandParameters.setProgressListener(progressObserver);
            copyParams(sendParams, commandParameters);
            return new ListItem(context, mailboxContext, commandParameters);
        }
    }

    /**
     * Used for all three reply types when the reason is DRAFT.
     */
    private static class DraftReplySendFactory extends BaseSendFactory {

        @Override
        public CompositeCommand createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams sendParams, ProgressObserver<AttachmentsUploader.ProgressData> progressObserver) {
            SendMailEditableParameters commandParameters = new DraftReplySendMailParameters(mailboxContext);
            commandParameters.setProgressListener(progressObserver);
            copyParams(sendParams, commandParameters);
            return new ImapDraftReplyCommand(context, mailboxContext, commandParameters);
        }
    }

    /**
     * Used for all three reply types when the reason is NEW_MAIL.
     */
    private static class ReplySendFactory extends BaseSendFactory {

        @Override
        public CompositeCommand createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams sendParams, ProgressObserver<AttachmentsUploader.ProgressData> progressObserver) {
            SendMailEditableParameters commandParameters = new ReplySendMailParameters(mailboxContext);
            commandParameters.setProgressListener(progressObserver);
            copyParams(sendParams, commandParameters);
            return new ImapReplyCommand(context, mailboxContext, commandParameters);
        }
    }

    /**
     * Registered for NEW_MAIL and for DRAFT, both with the DRAFT reason.
     */
    private static class DraftEditSendFactory extends BaseSendFactory {

        @Override
        public CompositeCommand createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams sendParams, ProgressObserver<AttachmentsUploader.ProgressData> progressObserver) {
            SendMailEditableParameters commandParameters = new DraftEditSendMailParameters(mailboxContext);
            commandParameters.setProgressListener(progressObserver);
            copyParams(sendParams, commandParameters);
            return new ImapDraftEditCommand(context, mailboxContext, commandParameters);
        }
    }

    /**
     * The plain new-mail case, built on SendMailParametersImpl.
     */
    private static class NewMailSendFactory extends BaseSendFactory {

        @Override
        public CompositeCommand createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams sendParams, ProgressObserver<AttachmentsUploader.ProgressData> progressObserver) {
            SendMailEditableParameters commandParameters = new SendMailParametersImpl(mailboxContext);
            commandParameters.setProgressListener(progressObserver);
            copyParams(sendParams, commandParameters);
            return new ImapNewMessageCommand(context, mailboxContext, commandParameters);
        }
    }

    private static abstract class BaseSendFactory implements SendCommandFactoryBuilder.SendCommandFactory {

        /**
         * Copies each field explicitly. A new field in SendMessageParams reaches the send commands
         * only if a line is added here. The attachment editor is created anew from the params on
         * every call.
         */
        protected void copyParams(SendMessageParams sendParams, SendMailEditableParameters editParams) {
            editParams.setSendingModeMessageId(sendParams.getSendingModeMessageId());
            editParams.setBundleMessageId(sendParams.getBundleMessageId());
            editParams.setMessageBodyPlain(sendParams.getMessageBodyPlain());
            editParams.setMessageBodyHtml(sendParams.getMessageBodyHtml());
            editParams.setSubject(sendParams.getSubject());
            editParams.setCc(sendParams.getCc());
            editParams.setBcc(sendParams.getBcc());
            editParams.setTo(sendParams.getTo());
            editParams.setFrom(sendParams.getFrom());
            editParams.setAccount(sendParams.getLogin());
            editParams.setAttachmentsEditor(sendParams.createAttachmentsEditor());
            editParams.setHasInlineAttaches(sendParams.isHasInlineAttaches());
        }

    }
}
