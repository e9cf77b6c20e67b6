/*
 * Defines a fixed set of named mail features, each a constant holding one or more requirement
 * checks that decide, from the mailbox context and an optional typed argument, whether a condition
 * holds. Transport checks compare the profile's transport type with IMAP or HTTP. Configuration
 * checks take a single Android Context, locate ConfigurationProvider2 through it and read one flag
 * from the current Configuration. The archive check reads the two fields of a GoogleArchiveParams.
 * The type parameter P ties every check in a feature to the same argument type, and
 * getRequirements hands the checks to callers to evaluate.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;

import java.util.Arrays;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.ConfigurationProvider2;
import ru.pelraro.mailbox.content.impl.HttpTransportComposite;
import ru.pelraro.utils.Locator;

public class MailFeature<P> {

    /**
     * Features typed Void carry only transport checks, which ignore the argument, so callers can
     * evaluate them without passing anything.
     */
    public static final MailFeature<Void> REDIRECT_MAIL = new MailFeature<>(new HttpTransportRequirement<Void>());

    public static final MailFeature<Void> THREADS = new MailFeature<>(new HttpTransportRequirement<Void>());

    public static final MailFeature<Void> HELPERS = new MailFeature<>(new HttpTransportRequirement<Void>());

    public static final MailFeature<Void> EDIT_FOLDERS_LIST = new MailFeature<>(new HttpTransportRequirement<Void>());

    public static final MailFeature<Void> USER_DATA = new MailFeature<>(new HttpTransportRequirement<Void>());

    public static final MailFeature<Void> SAVE_TO_CLOUD = new MailFeature<>(new HttpTransportRequirement<Void>());

    public static final MailFeature<Void> FILTERS = new MailFeature<>(new HttpTransportRequirement<Void>());

    public static final MailFeature<Void> ADDRESS_BOOK = new MailFeature<>(new HttpTransportRequirement<Void>());

    public static final MailFeature<Void> NOTIFICATIONS = new MailFeature<>(new HttpTransportRequirement<Void>());

    public static final MailFeature<Void> ATTACHMENTS_SEARCH = new MailFeature<>(new HttpTransportRequirement<Void>());

    public static final MailFeature<Void> SEARCH_SUGGESTIONS = new MailFeature<>(new HttpTransportRequirement<Void>());

    public static final MailFeature<Void> SEARCH_BY_TRANSACTIONS_CATEGORY = new MailFeature<>(new HttpTransportRequirement<Void>());

    /**
     * These two hold only for IMAP profiles, unlike the HTTP-only constants around them.
     */
    public static final MailFeature<Void> SAVE_SENT_MESSAGES_SETTINGS = new MailFeature<>(new ImapTransportRequirement<Void>());

    public static final MailFeature<Void> NULL_WEBVIEW_BASE_URL = new MailFeature<>(new ImapTransportRequirement<Void>());

    public static final MailFeature<Void> DENY_PERSONAL_DATA_PROCESSING = new MailFeature<>(new HttpTransportRequirement<Void>());

    public static final MailFeature<Void> META_THREADS = new MailFeature<>(new HttpTransportRequirement<Void>());

    public static final MailFeature<Void> ADD_PHONE = new MailFeature<>(new HttpTransportRequirement<Void>());

    /**
     * Typed Context because UnsubscribeRequirement is a configuration check that throws unless
     * exactly one Context is passed; the HTTP check ignores that argument.
     */
    public static final MailFeature<Context> UNSUBSCRIBE_MAIL = new MailFeature<>(
            new HttpTransportRequirement<Context>(), new UnsubscribeRequirement());

    /**
     * Callers must pass exactly one GoogleArchiveParams, or GoogleArchiveRequirement throws
     * IllegalArgumentException.
     */
    public static final MailFeature<GoogleArchiveParams> GOOGLE_ARCHIVE_ACTION = new MailFeature<>(
            new HttpTransportRequirement<GoogleArchiveParams>(), new GoogleArchiveRequirement());

    /**
     * Combines three checks: HTTP transport, MESSAGES_SEND listed in the new API config, and the
     * schedule setting enabled.
     */
    public static final MailFeature<Context> SCHEDULE_SEND = new MailFeature<>(
            new HttpTransportRequirement<Context>(), new TornadoSendingApiRequirement(), new ScheduleSendRequirement());

    public static final MailFeature<Context> CLOUD_UPLOAD = new MailFeature<>(
            new HttpTransportRequirement<Context>(), new TornadoSendingApiRequirement(), new CloudStockRequirement());

    public static final MailFeature<Context> MONEY_TRANSFER = new MailFeature<>(
            new HttpTransportRequirement<Context>(), new TornadoSendingApiRequirement(), new MoneyTransferRequirement());

    /**
     * Has no transport check, so only the cloud flag in the configuration is consulted, whatever
     * the profile's transport.
     */
    public static final MailFeature<Context> CLOUD_DOWNLOAD = new MailFeature<>(new CloudStockRequirement());

    public static final MailFeature<Context> AUTO_BLOCK_QUOTATION = new MailFeature<>(
            new TornadoSendingApiRequirement(), new AutoBlockQuoteRequirement());

    public static final MailFeature<Context> SMART_REPLY = new MailFeature<>(
            new HttpTransportRequirement<Context>(), new SmartReplyRequirement());

    /**
     * Keeps the array built for the varargs call; it is never written after construction, and
     * getRequirements exposes only copies of it.
     */
    private final FeatureRequirement<P>[] mRequirements;

    @SafeVarargs
    private MailFeature(FeatureRequirement<P>... requirements) {
        // Rejects a feature with no checks; for an array, length <= 0 is the same as an empty
        // array.
        if (requirements == null || requirements.length <= 0) {
            throw new IllegalArgumentException("please put checkers into params");
        }
        //noinspection AssignmentToCollectionOrArrayFieldFromParameter
        mRequirements = requirements;
    }

    public FeatureRequirement<P>[] getRequirements() {
        // A shallow copy: replacing entries in the returned array leaves the feature unchanged,
        // but the requirement objects themselves are shared.
        return Arrays.copyOf(mRequirements, mRequirements.length);
    }

    public static abstract class FeatureRequirement<T> {

        /**
         * Implementations decide how many arguments they need; the configuration and archive
         * checks demand exactly one and throw otherwise.
         */
        public abstract boolean isSatisfied(MailboxContext context, T... t);

    }

    private static class BaseTransportRequirement<P> extends FeatureRequirement<P> {

        private final MailboxProfile.TransportType mTransportType;

        private BaseTransportRequirement(MailboxProfile.TransportType transportType) {
            mTransportType = transportType;
        }

        @Override
        public boolean isSatisfied(MailboxContext context, P... param) {
            // Ignores the argument entirely; the result depends only on the profile returned by
            // the context.
            return mTransportType == context.getProfile().getTransportType();
        }
    }

    private static class ImapTransportRequirement<P> extends BaseTransportRequirement<P> {

        private ImapTransportRequirement() {
            super(MailboxProfile.TransportType.IMAP);
        }
    }

    private static class HttpTransportRequirement<P> extends BaseTransportRequirement<P> {

        private HttpTransportRequirement() {
            super(MailboxProfile.TransportType.HTTP);
        }
    }

    public static final class GoogleArchiveParams {
        private final boolean hasAllMailFolder;
        private final String accountType;

        public GoogleArchiveParams(boolean hasAllMailFolder, String accountType) {
            this.hasAllMailFolder = hasAllMailFolder;
            this.accountType = accountType;
        }
    }

    private static class GoogleArchiveRequirement extends FeatureRequirement<GoogleArchiveParams> {

        @Override
        public boolean isSatisfied(MailboxContext context, GoogleArchiveParams... params) {
            // Null, zero or two or more arguments all throw, so a caller that forgets the params
            // fails loudly instead of getting false.
            if (params == null || params.length != 1) {
                throw new IllegalArgumentException("put one param");
            }
            final GoogleArchiveParams googleArchiveParams = params[0];
            // Example: accountType equal to the OAUTH type's string with hasAllMailFolder true
            // gives true; a null accountType gives false, since equals is called on the constant
            // side.
            return Authenticator.Type.OAUTH.toString().equals(googleArchiveParams.accountType)
                    && googleArchiveParams.hasAllMailFolder;

        }
    }

    /**
     * Turns the generic Context argument into a Configuration and delegates to the two-argument
     * overload, so each subclass only reads one setting.
     */
    private static abstract class ConfigurationRequirement extends FeatureRequirement<Context> {

        @Override
        public boolean isSatisfied(MailboxContext context, Context... context2) {
            if (context2 == null || context2.length != 1) {
                throw new IllegalArgumentException("put one param");
            }
            // The provider is looked up through the passed Context on every call rather than
            // cached, so each check reads the configuration current at call time.
            final ConfigurationProvider2 configurationProvider =
                    Locator.from(context2[0]).locate(ConfigurationProvider2.class);
            final Configuration configuration = configurationProvider.getConfiguration();
            return isSatisfied(context, configuration);
        }

        /**
         * Overloads rather than overrides the varargs method; subclasses implement only this one.
         */
        public abstract boolean isSatisfied(MailboxContext context, Configuration configuration);
    }

    private static class MoneyTransferRequirement extends ConfigurationRequirement {

        @Override
        public boolean isSatisfied(MailboxContext context, Configuration configuration) {
            return configuration.isMoneyTransferEnabled();
        }
    }

    private static class CloudStockRequirement extends ConfigurationRequirement {

        @Override
        public boolean isSatisfied(MailboxContext context, Configuration configuration) {
            return configuration.isCloudUploadEnabled();
        }
    }

    private static class TornadoSendingApiRequirement extends ConfigurationRequirement {
        @Override
        public boolean isSatisfied(MailboxContext context, Configuration configuration) {
            // Holds when the new API config lists the MESSAGES_SEND strategy by its enum name.
            return configuration.getNewApiConfig()
                    .contains(HttpTransportComposite.ResolveTransportStrategy.MESSAGES_SEND.name());

        }
    }

    private static class ScheduleSendRequirement extends ConfigurationRequirement {
        @Override
        public boolean isSatisfied(MailboxContext context, Configuration configuration) {
            return configuration.getSchedule().isEnabled();
        }
    }

    private static class UnsubscribeRequirement extends ConfigurationRequirement {
        @Override
        public boolean isSatisfied(MailboxContext context, Configuration configuration) {
            return configuration.isUnsubscribeEnabled();
        }
    }

    private static class AutoBlockQuoteRequirement extends ConfigurationRequirement {
        @Override
        public boolean isSatisfied(MailboxContext context, Configuration configuration) {
            return configuration.isAutoBlockQuoteEnabled();
        }
    }

    private static class SmartReplyRequirement extends ConfigurationRequirement {
        @Override
        public boolean isSatisfied(MailboxContext context, Configuration configuration) {
            return configuration.isSmartReplyEnabled();
        }
    }

}
