/*
 * Implements Transport by forwarding each call to one of two child transports, a legacy one and a
 * tornado one, each created on first use and kept for the instance's life. Most calls go straight
 * to the legacy transport. Message and thread list loading pick tornado when meta threads are
 * enabled for the request's profile. Send and search go through resolveChildTransport, which reads
 * the app configuration and picks a ResolveTransportStrategy. A strategy not listed in the
 * configuration's new-API set falls back to DEFAULT, which uses tornado only when a local
 * preference forces it.
 */
package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.content.Context;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import java.io.OutputStream;
import java.util.List;

import ru.pelraro.ConfigurationProvider2;
import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.attachments.AttachmentsUploader;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.BaseServerCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.LoadPreviewCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.SendMessageParams;
import ru.pelraro.mailbox.content.Transport;
import ru.pelraro.util.bitmapfun.upgrade.ImageRequest;
import ru.pelraro.utils.Locator;

public class HttpTransportComposite implements Transport {

    /**
     * Null until getTornado is first called.
     */
    private TornadoHttpTransport mTornadoHttpTransport;
    /**
     * Null until getLegacy is first called.
     */
    private LegacyHttpTransport mLegacyHttpTransport;

    /**
     * Creates the legacy transport on the first call and returns the same one afterwards.
     */
    private LegacyHttpTransport getLegacy() {
        if (mLegacyHttpTransport == null) {
            mLegacyHttpTransport = new LegacyHttpTransport();
        }
        return mLegacyHttpTransport;
    }

    private TornadoHttpTransport getTornado() {
        if (mTornadoHttpTransport == null) {
            mTornadoHttpTransport = new TornadoHttpTransport();
        }
        return mTornadoHttpTransport;
    }

    @Override
    public boolean isValidMessageId(String messageId) {
        return getLegacy().isValidMessageId(messageId);
    }

    @Override
    public Command<?, ?> createLoadFoldersCommand(Context context, MailboxContext mailboxContext) {
        return getLegacy().createLoadFoldersCommand(context, mailboxContext);
    }

    @Override
    public Command<?, ?> createLoadMessagesRequestCommand(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
        // Decided per call from the profile's thread setting, so changing it affects the next
        // request without recreating either transport; tornado gets its smart variant, legacy the
        // plain request command.
        return ThreadPreferenceActivity.isMetaThreadsEnabledForProfile(context, params.getMailboxContext().getProfile())
                ? getTornado().createLoadMessagesSmartCommand(context, params, initiator)
                : getLegacy().createLoadMessagesRequestCommand(context, params, initiator);
    }

    @Override
    public Command<?, ?> createLoadMessageContentCommand(Context context, MailboxContext params, String mailId, RequestInitiator initiator) {
        return getLegacy().createLoadMessageContentCommand(context, params, mailId, initiator);
    }

    @Override
    public Command<?, ?> createLoadAttachCmd(Context context, MailboxContext mailboxContext, String id, String messageId, AttachInformation attachInformation, ProgressObserver<BaseServerCommand.AttachProgress> downloadListener) {
        return getLegacy().createLoadAttachCmd(context, mailboxContext, id, messageId, attachInformation, downloadListener);
    }

    @Override
    public List<Command<?, ?>> createSyncChangesCommands(Context context, MailboxContext mailboxContext, boolean isAutoSync) {
        return getLegacy().createSyncChangesCommands(context, mailboxContext, isAutoSync);
    }

    @Override
    public Command<?, ? extends CommandStatus<?>> createMoveCommand(Context context, MailboxContext mailboxContext, MailBoxFolder folder, String[] mailIds) {
        return getLegacy().createMoveCommand(context, mailboxContext, folder, mailIds);
    }

    @Override
    public Command<?, ? extends CommandStatus<?>> createMarkSpamCommand(Context context, MailboxContext mailboxContext, String[] stringIds) {
        return getLegacy().createMarkSpamCommand(context, mailboxContext, stringIds);
    }

    @Override
    public Command<?, ? extends CommandStatus<?>> createMarkNoSpamCommand(Context context, MailboxContext mailboxContext, String[] stringIds) {
        return getLegacy().createMarkNoSpamCommand(context, mailboxContext, stringIds);
    }

    @Override
    public Command<?, ?> createClearFolderCommand(Context context, MailboxContext mailboxContext, long folderId) {
        return getLegacy().createClearFolderCommand(context, mailboxContext, folderId);
    }

    @Override
    public Command<?, ? extends CommandStatus<?>> createUnsubscribeCommand(Context context, MailboxContext mailboxContext, String[] ids) {
        return getLegacy().createUnsubscribeCommand(context, mailboxContext, ids);
    }

    @Override
    public CompositeCommand createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams messageParams, ProgressObserver<AttachmentsUploader.ProgressData> progressListener) {
        // Sending is routed by configuration rather than fixed to legacy; with MESSAGES_SEND
        // enabled in the configuration it always goes to tornado.
        return resolveChildTransport(context, ResolveTransportStrategy.MESSAGES_SEND)
                .createSendCommand(context, mailboxContext, messageParams, progressListener);
    }

    @Override
    public Command<?, ?> createSearchCommand(Context context, MailboxContext mailboxContext, int offset, int count, int folderId, int searchBy, MailboxSearch requestSearch) {
        // Search follows the same configuration check under its own strategy name, so send and
        // search can be switched independently.
        return resolveChildTransport(context, ResolveTransportStrategy.MESSAGES_SEARCH)
                .createSearchCommand(context, mailboxContext, offset, count, folderId, searchBy, requestSearch);
    }

    @Override
    public LoadPreviewCommand createLoadPreviewCommand(Context context, MailboxContext mailboxContext, ImageRequest imageRequest, OutputStream itemId) {
        return getLegacy().createLoadPreviewCommand(context, mailboxContext, imageRequest, itemId);
    }

    @Override
    public Command<?, ?> createLoadThreadsRequestCommand(Context context, LoadMailsParams<Long> thread, RequestInitiator initiator) {
        // Same thread-setting check as message loading, applied to the profile of the thread
        // parameters.
        return ThreadPreferenceActivity.isMetaThreadsEnabledForProfile(context, thread.getMailboxContext().getProfile())
                ? getTornado().createLoadThreadsSmartCommand(context, thread, initiator)
                : getLegacy().createLoadThreadsRequestCommand(context, thread, initiator);
    }

    @Override
    public boolean logout(Context context, Account account) {
        return getLegacy().logout(context, account);
    }

    private Transport resolveChildTransport(Context context, ResolveTransportStrategy strategy) {
        // The configuration may be null, in which case get falls back to DEFAULT.
        Configuration config = Locator.from(context).locate(ConfigurationProvider2.class).getConfiguration();
        // The chosen transport depends on the configuration and, on fallback, on the force
        // preference.
        return ResolveTransportStrategy.get(config, strategy).resolve(context, this);
    }

    /**
     * Each named feature can be turned on through the configuration's new-API list, and an enabled
     * one routes to tornado without further condition.
     */
    public enum ResolveTransportStrategy {
        MESSAGES_SEARCH {
            @Override
            public HttpTransport resolve(Context context, HttpTransportComposite composite) {
                return composite.getTornado();
            }
        },
        MESSAGES_SEND {
            @Override
            public HttpTransport resolve(Context context, HttpTransportComposite composite) {
                return composite.getTornado();
            }
        },
        DEFAULT {
            @Override
            public HttpTransport resolve(Context context, HttpTransportComposite composite) {
                // The only fallback path that can still reach tornado, when the local force
                // preference is on.
                return isTornadoTransportForced(context) ? composite.getTornado() : composite.getLegacy();
            }
        };

        /**
         * Keeps the requested strategy only if a configuration exists and its new-API list
         * contains the constant's name; asking for MESSAGES_SEARCH with a list holding only
         * MESSAGES_SEND returns DEFAULT, which means legacy while the preference is off.
         */
        static ResolveTransportStrategy get(@Nullable Configuration config, ResolveTransportStrategy strategy) {
            if (config == null) {
                strategy = ResolveTransportStrategy.DEFAULT;
            } else if (!config.getNewApiConfig().contains(strategy.name())) {
                strategy = ResolveTransportStrategy.DEFAULT;
            }
            return strategy;
        }

        /**
         * Returns one of the composite's lazily created children.
         */
        public abstract HttpTransport resolve(Context context, HttpTransportComposite composite);

        public static boolean isTornadoTransportForced(Context context) {
            // Reads the default shared preferences; a missing key counts as false, so without the
            // setting DEFAULT picks legacy.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("force_new_send_api", false);
        }
    }
}
