/*
 * Builds the commands this HTTP transport runs to send mail and to search messages. The
 * constructor registers a factory for each pair of send message type and send reason.
 * createSendCommand looks up the factory for the pair carried by the params and delegates to it.
 * Each factory follows the same steps: create the parameters object its command expects, attach
 * the progress observer, copy the caller's fields in with the shared map method, and wrap the
 * result in the matching send command. Search requests become requests for pages of a fixed size
 * of 100.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.attachments.AttachmentsUploader;
import ru.pelraro.mailbox.cmd.sendmessage.ComplexSendMessageCommand;
import ru.pelraro.mailbox.cmd.sendmessage.DraftEditSendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.DraftNewEditSendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.DraftReplySendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.DraftSendCommand;
import ru.pelraro.mailbox.cmd.sendmessage.DraftSendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.ForwardSendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.ForwardSendMessageCmd;
import ru.pelraro.mailbox.cmd.sendmessage.RedirectParams;
import ru.pelraro.mailbox.cmd.sendmessage.RedirectSendCommand;
import ru.pelraro.mailbox.cmd.sendmessage.ReplyDraftSendCommand;
import ru.pelraro.mailbox.cmd.sendmessage.ReplySendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.ReplySendMessageCmd;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailEditableParameters;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParametersImpl;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;
import ru.pelraro.mailbox.cmd.server.SearchMailsRequestCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.SendMessageParams;

public class LegacyHttpTransport extends HttpTransport {

    /**
     * Registry of send command factories keyed by message type and reason, filled once in the
     * constructor and only read afterwards.
     */
    private final SendCommandFactoryBuilder mSendCommandFactoryBuilder = new SendCommandFactoryBuilder();

    /**
     * Registers every supported type and reason pair; a pair that is not listed here has no
     * factory registered by this class.
     */
    public LegacyHttpTransport() {
        mSendCommandFactoryBuilder.addFactory(SendMessageType.NEW_MAIL, SendMessageReason.NEW_MAIL, new SendCommandNewMailNewMailFactory());
        mSendCommandFactoryBuilder.addFactory(SendMessageType.NEW_MAIL, SendMessageReason.DRAFT, new SendCommandDraftFactory());
        // REPLY, REPLY_ALL and SMART_REPLY share the same two factories, so these three types
        // build identical commands and differ only in the values carried by the params.
        mSendCommandFactoryBuilder.addFactory(SendMessageType.REPLY, SendMessageReason.NEW_MAIL, new SendCommandReplyNewMailFactory());
        mSendCommandFactoryBuilder.addFactory(SendMessageType.REPLY, SendMessageReason.DRAFT, new SendCommandReplyDraftFactory());
        mSendCommandFactoryBuilder.addFactory(SendMessageType.REPLY_ALL, SendMessageReason.NEW_MAIL, new SendCommandReplyNewMailFactory());
        mSendCommandFactoryBuilder.addFactory(SendMessageType.REPLY_ALL, SendMessageReason.DRAFT, new SendCommandReplyDraftFactory());
        mSendCommandFactoryBuilder.addFactory(SendMessageType.SMART_REPLY, SendMessageReason.NEW_MAIL, new SendCommandReplyNewMailFactory());
        mSendCommandFactoryBuilder.addFactory(SendMessageType.SMART_REPLY, SendMessageReason.DRAFT, new SendCommandReplyDraftFactory());
        // REDIRECT is registered only with the NEW_MAIL reason, unlike the other types, which also
        // have a DRAFT entry.
        mSendCommandFactoryBuilder.addFactory(SendMessageType.REDIRECT, SendMessageReason.NEW_MAIL, new SendCommandRedirectNewMailFactory());
        mSendCommandFactoryBuilder.addFactory(SendMessageType.FORWARD, SendMessageReason.NEW_MAIL, new SendCommandForwardNewMailFactory());
        mSendCommandFactoryBuilder.addFactory(SendMessageType.FORWARD, SendMessageReason.DRAFT, new SendCommandForwardDraftFactory());
        // For the DRAFT type, the NEW_MAIL reason uses DraftSendMailParameters while the DRAFT
        // reason reuses the editing factory that NEW_MAIL with DRAFT also uses.
        mSendCommandFactoryBuilder.addFactory(SendMessageType.DRAFT, SendMessageReason.NEW_MAIL, new SendCommandDraftNewMailFactory());
        mSendCommandFactoryBuilder.addFactory(SendMessageType.DRAFT, SendMessageReason.DRAFT, new SendCommandDraftFactory());
    }

    @Override
    public CompositeCommand createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams params, ProgressObserver<AttachmentsUploader.ProgressData> progressObserver) {
        // The type and reason read from params pick the factory; what happens for an unregistered
        // pair depends on SendCommandFactoryBuilder.getFactory.
        return mSendCommandFactoryBuilder
                .getFactory(params.getSendMessageType(), params.getSendMessageReason())
                .createSendCommand(context, mailboxContext, params, progressObserver);
    }

    @Override
    public Command<?, ?> createSearchCommand(Context context, MailboxContext ctx, int start, int limit,
                                             int active, int localTotal, MailboxSearch searchParams) {
        // Converts the item offset into a 1-based page of 100 that starts past the items already
        // present, for example start 0 and active 0 give page 1, and start 150 with active 30 give
        // (280) / 100 = page 2.
        int nextPage = (start + active + 100) / 100;
        // Page size is fixed at 100 regardless of the limit argument, and localTotal is passed
        // through unchanged to the request.
        SearchMailsRequestCommand.Params params = new SearchMailsRequestCommand.Params(ctx,
                nextPage, 100, localTotal, searchParams);
        return new SearchMailsRequestCommand(context, params);
    }

    /**
     * Shared base for all factories below; subclasses differ only in which parameters class and
     * which command class they instantiate.
     */
    private static abstract class HttpSendCommandFactory implements SendCommandFactoryBuilder.SendCommandFactory {

        /**
         * Copies the message content, recipients, sender, account login and attachment state from
         * the caller's params into the editable parameters that the send command will read.
         */
        protected void map(SendMessageParams params, SendMailEditableParameters newParams) {
            // Message ids that tie this send to an existing message or bundle are copied as is, so
            // reply, forward and draft commands see the same ids the caller supplied.
            newParams.setSendingModeMessageId(params.getSendingModeMessageId());
            newParams.setBundleMessageId(params.getBundleMessageId());
            newParams.setMessageBodyPlain(params.getMessageBodyPlain());
            newParams.setMessageBodyHtml(params.getMessageBodyHtml());

            newParams.setSubject(params.getSubject());

            newParams.setCc(params.getCc());
            newParams.setBcc(params.getBcc());
            newParams.setTo(params.getTo());
            newParams.setFrom(params.getFrom());

            newParams.setAccount(params.getLogin());

            // A new attachments editor is requested from params on each mapping, so each created
            // command gets its own editor object.
            newParams.setAttachmentsEditor(params.createAttachmentsEditor());
            newParams.setHasInlineAttaches(params.isHasInlineAttaches());
        }
    }

    /**
     * Redirect of an existing message: RedirectParams are filled and handed to
     * RedirectSendCommand.
     */
    private static class SendCommandRedirectNewMailFactory extends HttpSendCommandFactory {
        @Override
        public CompositeCommand createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams params, ProgressObserver<AttachmentsUploader.ProgressData> progressObserver) {
            SendMailEditableParameters newParams = new RedirectParams(mailboxContext);
            newParams.setProgressListener(progressObserver);
            map(params, newParams);
            return new RedirectSendCommand(context, mailboxContext, newParams);
        }
    }

    /**
     * Forward sent directly: ForwardSendMailParameters feed a ForwardSendMessageCmd.
     */
    private static class SendCommandForwardNewMailFactory extends HttpSendCommandFactory {
        @Override
        public CompositeCommand createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams params, ProgressObserver<AttachmentsUploader.ProgressData> progressObserver) {
            SendMailEditableParameters newParams = new ForwardSendMailParameters(mailboxContext);
            newParams.setProgressListener(progressObserver);
            map(params, newParams);
            return new ForwardSendMessageCmd(context, mailboxContext, newParams);
        }
    }

    /**
     * Forward saved as a draft: uses DraftNewEditSendMailParameters with the common
     * DraftSendCommand.
     */
    private static class SendCommandForwardDraftFactory extends HttpSendCommandFactory {
        @Override
        public CompositeCommand createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams params, ProgressObserver<AttachmentsUploader.ProgressData> progressObserver) {
            SendMailEditableParameters newParams = new DraftNewEditSendMailParameters(mailboxContext);
            newParams.setProgressListener(progressObserver);
            map(params, newParams);
            return new DraftSendCommand(context, mailboxContext, newParams);
        }
    }

    /**
     * Draft with the NEW_MAIL reason: DraftSendMailParameters with DraftSendCommand.
     */
    private static class SendCommandDraftNewMailFactory extends HttpSendCommandFactory {
        @Override
        public CompositeCommand createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams params, ProgressObserver<AttachmentsUploader.ProgressData> progressObserver) {
            SendMailEditableParameters newParams = new DraftSendMailParameters(mailboxContext);
            newParams.setProgressListener(progressObserver);
            map(params, newParams);
            return new DraftSendCommand(context, mailboxContext, newParams);
        }
    }

    /**
     * Used for both NEW_MAIL and DRAFT types when the reason is DRAFT: DraftEditSendMailParameters
     * with DraftSendCommand.
     */
    private static class SendCommandDraftFactory extends HttpSendCommandFactory {
        @Override
        public CompositeCommand createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams params, ProgressObserver<AttachmentsUploader.ProgressData> progressObserver) {
            SendMailEditableParameters newParams = new DraftEditSendMailParameters(mailboxContext);
            newParams.setProgressListener(progressObserver);
            map(params, newParams);
            return new DraftSendCommand(context, mailboxContext, newParams);
        }
    }

    /**
     * Registered for REPLY, REPLY_ALL and SMART_REPLY with the NEW_MAIL reason:
     * ReplySendMailParameters feed ReplySendMessageCmd.
     */
    private static class SendCommandReplyNewMailFactory extends HttpSendCommandFactory {

        @Override
        public CompositeCommand createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams params, ProgressObserver<AttachmentsUploader.ProgressData> progressObserver) {
            SendMailEditableParameters newParams = new ReplySendMailParameters(mailboxContext);
            newParams.setProgressListener(progressObserver);
            map(params, newParams);
            return new ReplySendMessageCmd(context, mailboxContext, newParams);
        }
    }

    /**
     * Registered for the reply types with the DRAFT reason: DraftReplySendMailParameters feed
     * ReplyDraftSendCommand.
     */
    private static class SendCommandReplyDraftFactory extends HttpSendCommandFactory {
        @Override
        public CompositeCommand createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams params, ProgressObserver<AttachmentsUploader.ProgressData> progressObserver) {
            SendMailEditableParameters newParams = new DraftReplySendMailParameters(mailboxContext);
            newParams.setProgressListener(progressObserver);
            map(params, newParams);
            return new ReplyDraftSendCommand(context, mailboxContext, newParams);
        }
    }

    /**
     * Plain new mail: SendMailParametersImpl wrapped in ComplexSendMessageCommand.
     */
    private static class SendCommandNewMailNewMailFactory extends HttpSendCommandFactory {
        @Override
        public CompositeCommand createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams params, ProgressObserver<AttachmentsUploader.ProgressData> progressObserver) {
            SendMailEditableParameters newParams = new SendMailParametersImpl(mailboxContext);
            newParams.setProgressListener(progressObserver);
            map(params, newParams);
            return new ComplexSendMessageCommand(context, mailboxContext, newParams);
        }
    }
}
