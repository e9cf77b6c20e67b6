/*
 * Builds server commands for sending mail, searching, and loading messages or threads. Sending
 * goes through a table, filled by the instance initializer, that maps each message type and send
 * reason to a factory; the chosen factory fills a TornadoSendEditableParams from SendMessageParams
 * and wraps it in a send or redirect command. Every send factory except redirect shares one base
 * that copies the message fields and may attach a block-quote template, which StringCallable
 * computes only when the connection quality selector runs it. The subclasses differ only in which
 * message id they record: draft, reply or forward.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.facebook.network.connectionclass.ConnectionQuality;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.ConfigurationProvider2;
import ru.pelraro.QualityCallableSelector;
import ru.pelraro.SmartStatusProvider;
import ru.pelraro.fragments.mailbox.newmail.HtmlBodyFactory;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.attachments.AttachmentsUploader;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;
import ru.pelraro.mailbox.cmd.server.MailMessagesCommand;
import ru.pelraro.mailbox.cmd.server.MailThreadsCommand;
import ru.pelraro.mailbox.cmd.server.MessagesSearchCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.SmartStatusCommand;
import ru.pelraro.mailbox.cmd.server.TornadoRedirectCommand;
import ru.pelraro.mailbox.cmd.server.TornadoSendCommand;
import ru.pelraro.mailbox.cmd.server.TornadoSendEditableParams;
import ru.pelraro.mailbox.cmd.server.TornadoSendParams;
import ru.pelraro.mailbox.cmd.server.TornadoSendParamsImpl;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.MessageContentEntityImpl;
import ru.pelraro.mailbox.content.SendMessageParams;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;

@LogConfig(logLevel = Level.D, logTag = "TornadoHttpTransport")
public class TornadoHttpTransport extends HttpTransport {

    private static final Log LOG = Log.getLog(TornadoHttpTransport.class);

    /**
     * Lookup table from type and reason to factory; the instance initializer fills it for every
     * constructed transport before createSendCommand can be called.
     */
    private final SendCommandFactoryBuilder mSendCommandFactoryBuilder = new SendCommandFactoryBuilder();

    {
        // For plain new mail the reason alone decides the request strategy: send now, save a
        // draft, or send later.
        mSendCommandFactoryBuilder.addFactory(SendMessageType.NEW_MAIL, SendMessageReason.NEW_MAIL, new TornadoCommandFactory(TornadoSendCommand.RequestStrategy.SEND_NEW));
        mSendCommandFactoryBuilder.addFactory(SendMessageType.NEW_MAIL, SendMessageReason.DRAFT, new TornadoCommandFactory(TornadoSendCommand.RequestStrategy.SAVE_DRAFT));
        mSendCommandFactoryBuilder.addFactory(SendMessageType.NEW_MAIL, SendMessageReason.SCHEDULE, new TornadoCommandFactory(TornadoSendCommand.RequestStrategy.SEND_LATER));

        // Reply, reply-all and smart reply all use ReplyCommandFactory, so they differ only in
        // what the caller put into the params, such as the recipients.
        mSendCommandFactoryBuilder.addFactory(SendMessageType.REPLY, SendMessageReason.NEW_MAIL, new ReplyCommandFactory(TornadoSendCommand.RequestStrategy.SEND_NEW));
        mSendCommandFactoryBuilder.addFactory(SendMessageType.REPLY, SendMessageReason.DRAFT, new ReplyCommandFactory(TornadoSendCommand.RequestStrategy.SAVE_DRAFT));
        mSendCommandFactoryBuilder.addFactory(SendMessageType.REPLY, SendMessageReason.SCHEDULE, new ReplyCommandFactory(TornadoSendCommand.RequestStrategy.SEND_LATER));

        mSendCommandFactoryBuilder.addFactory(SendMessageType.REPLY_ALL, SendMessageReason.NEW_MAIL, new ReplyCommandFactory(TornadoSendCommand.RequestStrategy.SEND_NEW));
        mSendCommandFactoryBuilder.addFactory(SendMessageType.REPLY_ALL, SendMessageReason.DRAFT, new ReplyCommandFactory(TornadoSendCommand.RequestStrategy.SAVE_DRAFT));
        mSendCommandFactoryBuilder.addFactory(SendMessageType.REPLY_ALL, SendMessageReason.SCHEDULE, new ReplyCommandFactory(TornadoSendCommand.RequestStrategy.SEND_LATER));

        mSendCommandFactoryBuilder.addFactory(SendMessageType.SMART_REPLY, SendMessageReason.NEW_MAIL, new ReplyCommandFactory(TornadoSendCommand.RequestStrategy.SEND_NEW));
        mSendCommandFactoryBuilder.addFactory(SendMessageType.SMART_REPLY, SendMessageReason.DRAFT, new ReplyCommandFactory(TornadoSendCommand.RequestStrategy.SAVE_DRAFT));
        mSendCommandFactoryBuilder.addFactory(SendMessageType.SMART_REPLY, SendMessageReason.SCHEDULE, new ReplyCommandFactory(TornadoSendCommand.RequestStrategy.SEND_LATER));

        // Redirect is registered for NEW_MAIL only, with no draft or scheduled entry in this
        // table, and its factory takes no request strategy.
        mSendCommandFactoryBuilder.addFactory(SendMessageType.REDIRECT, SendMessageReason.NEW_MAIL, new RedirectCommandFactory());
        mSendCommandFactoryBuilder.addFactory(SendMessageType.FORWARD, SendMessageReason.NEW_MAIL, new ForwardCommandFactory(TornadoSendCommand.RequestStrategy.SEND_NEW));
        mSendCommandFactoryBuilder.addFactory(SendMessageType.FORWARD, SendMessageReason.DRAFT, new ForwardCommandFactory(TornadoSendCommand.RequestStrategy.SAVE_DRAFT));
        mSendCommandFactoryBuilder.addFactory(SendMessageType.FORWARD, SendMessageReason.SCHEDULE, new ForwardCommandFactory(TornadoSendCommand.RequestStrategy.SEND_LATER));

        // For the DRAFT type the message id is recorded as a draft id, while the reason still
        // picks whether it is sent now, saved again or scheduled.
        mSendCommandFactoryBuilder.addFactory(SendMessageType.DRAFT, SendMessageReason.NEW_MAIL, new DraftCommandFactory(TornadoSendCommand.RequestStrategy.SEND_NEW));
        mSendCommandFactoryBuilder.addFactory(SendMessageType.DRAFT, SendMessageReason.DRAFT, new DraftCommandFactory(TornadoSendCommand.RequestStrategy.SAVE_DRAFT));
        mSendCommandFactoryBuilder.addFactory(SendMessageType.DRAFT, SendMessageReason.SCHEDULE, new DraftCommandFactory(TornadoSendCommand.RequestStrategy.SEND_LATER));
    }

    @Override
    public CompositeCommand createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams params, ProgressObserver<AttachmentsUploader.ProgressData> progressObserver) {
        // Logs the whole params via toString, then picks the factory by the pair of type and
        // reason taken from those params.
        LOG.d("Create tornado send command with params " + params.toString());
        return mSendCommandFactoryBuilder.getFactory(params.getSendMessageType(), params.getSendMessageReason())
                .createSendCommand(context, mailboxContext, params, progressObserver);
    }

    @Override
    public Command<?, ?> createSearchCommand(Context context, MailboxContext mailboxContext, int offset, int limit, int start_from, int sort_order, MailboxSearch mailboxSearch) {
        MessagesSearchCommand.Params commandParams = new MessagesSearchCommand.Params(mailboxContext, mailboxSearch, offset, limit, sort_order);
        return new MessagesSearchCommand(context, commandParams);
    }

    public Command<?, ?> createLoadMessagesSmartCommand(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
        // The current smart status is read from SmartStatusProvider when the command is built,
        // together with the caller's params and initiator.
        SmartStatusCommand.Params smartParams = new SmartStatusCommand.Params(params, SmartStatusProvider.from(context).getSmartStatus(), initiator);
        return new MailMessagesCommand(context, smartParams);
    }

    public Command<?, ?> createLoadThreadsSmartCommand(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
        // Same params as the message variant; only the command class differs, producing a thread
        // list instead.
        SmartStatusCommand.Params smartParams = new SmartStatusCommand.Params(params, SmartStatusProvider.from(context).getSmartStatus(), initiator);
        return new MailThreadsCommand(context, smartParams);
    }

    /**
     * Fills only the recipients, progress listener and redirected message id; no body, subject,
     * attachments or block quote are copied, unlike TornadoCommandFactory.
     */
    private static class RedirectCommandFactory implements SendCommandFactoryBuilder.SendCommandFactory {

        @Override
        public CompositeCommand createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams params, ProgressObserver<AttachmentsUploader.ProgressData> progressObserver) {
            TornadoSendEditableParams commandParams = new TornadoSendParamsImpl(mailboxContext);
            commandParams.setTo(params.getTo());
            commandParams.setProgressListener(progressObserver);
            commandParams.setRedirect(params.getSendingModeMessageId());
            return new TornadoRedirectCommand(context, mailboxContext, commandParams);
        }
    }

    /**
     * Base fields plus the sending-mode message id stored as the draft id.
     */
    private static class DraftCommandFactory extends TornadoCommandFactory {

        public DraftCommandFactory(TornadoSendCommand.RequestStrategy strategy) {
            super(strategy);
        }

        @Override
        protected TornadoSendEditableParams createSendParam(Context context, MailboxContext mailboxContext, SendMessageParams params) {
            TornadoSendEditableParams commandParams = super.createSendParam(context, mailboxContext, params);
            commandParams.setDraft(params.getSendingModeMessageId());
            return commandParams;
        }
    }

    /**
     * Base fields plus the sending-mode message id stored as the id being replied to.
     */
    private static class ReplyCommandFactory extends TornadoCommandFactory {


        public ReplyCommandFactory(TornadoSendCommand.RequestStrategy strategy) {
            super(strategy);
        }

        @Override
        protected TornadoSendEditableParams createSendParam(Context context, MailboxContext mailboxContext, SendMessageParams params) {
            TornadoSendEditableParams commandParams = super.createSendParam(context, mailboxContext, params);
            commandParams.setReply(params.getSendingModeMessageId());
            return commandParams;
        }
    }

    /**
     * Base fields plus the sending-mode message id stored as the forwarded message id.
     */
    private static class ForwardCommandFactory extends TornadoCommandFactory {


        public ForwardCommandFactory(TornadoSendCommand.RequestStrategy strategy) {
            super(strategy);
        }

        @Override
        protected TornadoSendEditableParams createSendParam(Context context, MailboxContext mailboxContext, SendMessageParams params) {
            TornadoSendEditableParams commandParams = super.createSendParam(context, mailboxContext, params);
            commandParams.setForward(params.getSendingModeMessageId());
            return commandParams;
        }
    }

    /**
     * Base send factory: createSendCommand first calls the overridable createSendParam, then sets
     * the progress observer, so subclasses extending createSendParam never have to handle the
     * observer; the strategy fixed at construction selects sending, saving a draft or scheduled
     * sending.
     */
    private static class TornadoCommandFactory implements SendCommandFactoryBuilder.SendCommandFactory {

        protected final TornadoSendCommand.RequestStrategy mRequestStrategy;

        public TornadoCommandFactory(TornadoSendCommand.RequestStrategy strategy) {
            mRequestStrategy = strategy;
        }

        @Override
        public CompositeCommand createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams params, ProgressObserver<AttachmentsUploader.ProgressData> progressObserver) {
            TornadoSendEditableParams commandParams = createSendParam(context, mailboxContext, params);
            commandParams.setProgressListener(progressObserver);
            return new TornadoSendCommand(context, mailboxContext, commandParams, mRequestStrategy);
        }

        /**
         * Copies the addressing, both body forms, the attachments editor, the inline flag, the
         * subject and the send date; priority is always NORMAL whatever the params hold. The block
         * quote is computed last and may be null.
         */
        protected TornadoSendEditableParams createSendParam(Context context, MailboxContext mailboxContext, SendMessageParams params) {
            TornadoSendEditableParams commandParams = new TornadoSendParamsImpl(mailboxContext);
            commandParams.setTo(params.getTo());
            commandParams.setCc(params.getCc());
            commandParams.setBcc(params.getBcc());
            commandParams.setFrom(params.getFrom());
            commandParams.setBodyHtml(params.getMessageBodyHtml());
            commandParams.setBodyText(params.getMessageBodyPlain());
            commandParams.setPriority(TornadoSendParams.Priority.NORMAL);
            commandParams.setAttachmentsEditor(params.createAttachmentsEditor());
            commandParams.setHasInlineAttaches(params.isHasInlineAttaches());
            commandParams.setSubject(params.getSubject());
            commandParams.setSendDate(params.getSendDate());
            commandParams.setBlockQuote(getAutoBlockQuote(context, mailboxContext, params));
            return commandParams;
        }

        /**
         * The quote is built only when the connection quality selector accepts the GOOD callable.
         * Otherwise the result depends on the selector's fallback, which is expected to be
         * a string or null.
         */
        private String getAutoBlockQuote(Context context, MailboxContext mailboxContext, SendMessageParams params) {
            final MailboxProfile mailboxProfile = mailboxContext.getProfile();
            Callable<String> callable = new StringCallable(context, mailboxProfile, params);
            return new QualityCallableSelector.Builder<String>(context)
                    .putCallables(callable, ConnectionQuality.GOOD)
                    .build().select();
        }
    }

    /**
     * Computes the block-quote JSON for getAutoBlockQuote; it returns null unless the account
     * supports auto block quotation, the HTML body reaches the size threshold, a non-stub body
     * factory is set and the params name a source message.
     */
    private static class StringCallable implements Callable<String> {

        /**
         * Multiplier that turns the configured threshold, given in kilobytes, into bytes.
         */
        private static final long ONE_KILOBYTE = 1024;

        private final Context mContext;
        private final MailboxProfile mProfile;
        private final SendMessageParams mParameters;

        public StringCallable(Context context, MailboxProfile mailboxProfile, SendMessageParams params) {
            this.mContext = context;
            this.mProfile = mailboxProfile;
            this.mParameters = params;
        }

        @Override
        public String call() throws Exception {
            // Feature support is checked for this account's login on every call.
            final boolean isAutoQuotationSupported = CommonDataManager.from(mContext).isFeatureSupported(mProfile.getLogin(), MailFeature.AUTO_BLOCK_QUOTATION, mContext);
            String blockQuote = null;
            // isSizeQuotaAdmissible is true for bodies under the threshold, so a quote is built
            // only for bodies at or above it.
            if (isAutoQuotationSupported && !isSizeQuotaAdmissible(mContext, mParameters)) {
                HtmlBodyFactory fa = HtmlBodyFactory.get(mParameters.getHtmlBodyFactory());
                // A STUB factory or an empty sending-mode message id leaves blockQuote null.
                if (fa != HtmlBodyFactory.STUB && !TextUtils.isEmpty(mParameters.getSendingModeMessageId())) {
                    // The locale comes from the current resource configuration and is passed to
                    // the body factory for rendering.
                    Locale locale = mContext.getResources().getConfiguration().locale;
                    // The token is passed as one of the entity's content values, so the rendered
                    // HTML carries it as a marker where that value would appear; the same literal
                    // is checked below and written into the JSON.
                    String placeholder = "%placeholder%";
                    MessageContentEntityImpl messageContentEntity = new MessageContentEntityImpl(mParameters.getLinkedFromFull(), mParameters.getLinkedFrom(), mParameters.getLinkedTo(), mParameters.getLinkedCc(), mParameters.getLinkedBcc(), mParameters.getLinkedSubject(), mParameters.getSendingModeMessageId(),
                            placeholder, mParameters.getMessageBodyPlain(), mParameters.getLinkedDate());

                    HtmlBodyFactory.AttachInfo content = HtmlBodyFactory.AttachInfo.fromMetadata(mParameters.getLinkedAttachMetadata());
                    blockQuote = fa.getBodyHtml(mContext, HtmlBodyFactory.BodyText.from(mParameters.getMessageBodyPlain()),
                            mParameters.getLogin(), locale, messageContentEntity, content);
                    // If the rendering did not keep the token, no template is returned.
                    blockQuote = blockQuote.contains("%placeholder%") ? getBlockQuoteSafely(blockQuote) : null;
                }
            }
            return blockQuote;
        }

        @Nullable
        private String getBlockQuoteSafely(String html) {
            JSONObject json = new JSONObject();
            try {
                json.put("placeholder", "%placeholder%");
                json.put("quote_template", html);
            } catch (JSONException ignoreEmptyException) {
                return null;
            }
            return json.toString();
        }

        private boolean isSizeQuotaAdmissible(Context context, SendMessageParams params) {
            // The threshold is read from the located configuration provider on every call; for
            // example, a value of 100 gives 102400 bytes.
            long quotationTrashold = Locator.from(context).locate(ConfigurationProvider2.class).getConfiguration().getServerQuotationTrashold();
            long quotationThrasholdBytes = quotationTrashold * ONE_KILOBYTE;
            // Compares the UTF-8 byte length, not the character count, so non-ASCII text reaches
            // the threshold sooner: 60000 Cyrillic characters take 120000 bytes, over a
            // 102400-byte limit.
            return params.getMessageBodyHtml().getBytes(Charset.forName("UTF-8")).length < quotationThrasholdBytes;
        }
    }

}
