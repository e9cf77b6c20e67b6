/*
 * Lets callers pick one of five API protocols by name and get the objects that protocol needs.
 * ApiInterfaceFactory turns a name into an ApiType constant. Each ApiType pairs a primary token
 * type with a factory. Each of the four factories defined here builds five objects for its
 * protocol: the host provider, the auth command, the response delegate, the response processor and
 * the session setter. The factories keep no state, so each call returns new objects.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import com.my.mail.R;

import ru.pelraro.auth.CookieFormatter;
import ru.pelraro.mailbox.cmd.imap.ImapCommandFactory;

public class CommandApiFactories {

    public static class ApiInterfaceFactory implements ProtocolAnnotation.ApiInterfaceCreator {

        @Override
        public ProtocolAnnotation.ApiInterface createApiInterface(String name) {
            // Enum valueOf needs an exact, case-sensitive constant name such as "TORNADO_MPOP".
            // Any other name throws IllegalArgumentException, and a null name throws
            // NullPointerException.
            return ApiType.valueOf(name);
        }
    }

    enum ApiType implements ProtocolAnnotation.ApiInterface {

        LEGACY("ru.pelraro", new LegacyApiFactory()),

        /**
         * The token type is two strings combined by CookieFormatter.format.
         * TornadoApiFactory.createAuthCommand builds the same combined value, so the two must be
         * changed together.
         */
        TORNADO(CookieFormatter.format("ru.pelraro.mailapp", "ru.pelraro.oauth2.access"), new TornadoApiFactory()),

        /**
         * Both MPOP variants use the same token type. They differ only in their factory, which
         * sets the host, session setter and response handling.
         */
        TORNADO_MPOP("ru.pelraro.mpop.token", new MpopApiFactory()),

        LEGACY_MPOP("ru.pelraro.mpop.token", new LegacyMpopApiFactory()),

        /**
         * IMAP has no primary token type, so getTokenType returns null for this constant.
         */
        IMAP(null, new ImapCommandFactory());

        private final String mPrimaryTokenType;
        private final transient ProtocolAnnotation.ApiFactory mApiFactory;

        ApiType(String primaryTokenType, ProtocolAnnotation.ApiFactory apiFactory) {
            mPrimaryTokenType = primaryTokenType;
            mApiFactory = apiFactory;
        }

        @Override
        public String getTokenType() {
            return mPrimaryTokenType;
        }

        @Override
        public ProtocolAnnotation.ApiFactory getApiFactory() {
            return mApiFactory;
        }
    }

    /**
     * Builds requests for the new mail API host. Auth uses the combined OAuth token type,
     * responses go through MpopResponseProcessor, and the session is applied by
     * PlateExecutionState.
     */
    static class TornadoApiFactory implements ProtocolAnnotation.ApiFactory<CommandDelegateBase> {

        @Override
        public CommandCallback createHostProvider(Context context) {
            // Host settings are read under the "new_mail_api" preference key, with default scheme
            // and host resources as fallback. MpopApiFactory uses the same key and resources.
            return new ApiCommandCallback(context, "new_mail_api",
                    R.string.new_mail_api_defualt_scheme,
                    R.string.new_mail_api_default_host);
        }

        @Override
        public ru.pelraro.mailbox.cmd.Command<?, CommandStatus<?>> createAuthCommand(Context context, String accountName) {
            return new CommandContext(context, new CommandContext.Params(accountName, CookieFormatter.format("ru.pelraro.mailapp", "ru.pelraro.oauth2.access")));
        }

        @Override
        public NetworkCommand.ResponseDelegate createResponseDelegate(CommandDelegateBase commandDelegate) {
            // DefaultDelegate is an inner class, so the delegate it returns is tied to this
            // commandDelegate instance and its state. The legacy factories use DefaultCallback
            // instead.
            return commandDelegate.new DefaultDelegate();
        }

        @Override
        public NetworkResponseProcessor createResponseProcessor(NetworkCommand.Response networkResponse, NetworkCommand.ResponseDelegate delegate) {
            return new MpopResponseProcessor(networkResponse, delegate);
        }

        @Override
        public ProtocolAnnotation.SessionSetter createSessionSetter(CommandDelegateBase commandDelegate) {
            return new PlateExecutionState(commandDelegate);
        }
    }

    /**
     * Uses the legacy host, the "ru.pelraro" token, cookie sessions and the legacy response
     * processor.
     */
    static class LegacyApiFactory implements ProtocolAnnotation.ApiFactory<CommandDelegateBase> {

        @Override
        public CommandCallback createHostProvider(Context context) {
            // Uses the "mail_api" preference key but falls back to the auth scheme and authstat
            // host resources. LegacyMpopApiFactory uses the same key with the mail_api default
            // resources, so the two can resolve to different hosts when no preference is set.
            return new ApiCommandCallback(context, "mail_api",
                    R.string.auth_default_scheme,
                    R.string.authstat_default_host);
        }

        @Override
        public ru.pelraro.mailbox.cmd.Command<?, CommandStatus<?>> createAuthCommand(Context context, String accountName) {
            return new CommandContext(context, new CommandContext.Params(accountName, "ru.pelraro"));
        }

        @Override
        public NetworkCommand.ResponseDelegate createResponseDelegate(CommandDelegateBase commandDelegate) {
            return commandDelegate.new DefaultCallback();
        }

        @Override
        public ProtocolAnnotation.SessionSetter createSessionSetter(CommandDelegateBase commandDelegate) {
            return new SessionCookieCommand(commandDelegate);
        }

        @Override
        public NetworkResponseProcessor createResponseProcessor(NetworkCommand.Response networkResponse, NetworkCommand.ResponseDelegate commandDelegate) {
            return new LegacyResponseProcessor(networkResponse, commandDelegate);
        }
    }

    /**
     * Uses the same host, response delegate and response processor as TornadoApiFactory. It
     * differs in two ways: auth uses the MPOP token type, and the session is applied by
     * TokenAuthCommand.
     */
    static class MpopApiFactory implements ProtocolAnnotation.ApiFactory<CommandDelegateBase> {

        @Override
        public CommandCallback createHostProvider(Context context) {
            return new ApiCommandCallback(context, "new_mail_api",
                    R.string.new_mail_api_defualt_scheme,
                    R.string.new_mail_api_default_host);
        }

        @Override
        public ru.pelraro.mailbox.cmd.Command<?, CommandStatus<?>> createAuthCommand(Context context, String accountName) {
            return new CommandContext(context, new CommandContext.Params(accountName, "ru.pelraro.mpop.token"));
        }

        @Override
        public NetworkCommand.ResponseDelegate createResponseDelegate(CommandDelegateBase commandDelegate) {
            return commandDelegate.new DefaultDelegate();
        }

        @Override
        public NetworkResponseProcessor createResponseProcessor(NetworkCommand.Response networkResponse, NetworkCommand.ResponseDelegate delegate) {
            return new MpopResponseProcessor(networkResponse, delegate);
        }

        @Override
        public ProtocolAnnotation.SessionSetter createSessionSetter(CommandDelegateBase commandDelegate) {
            return new TokenAuthCommand(commandDelegate);
        }
    }

    /**
     * Combines the legacy response handling (DefaultCallback and LegacyResponseProcessor) with the
     * MPOP token type. The session is applied by MpopSessionCommand.
     */
    static class LegacyMpopApiFactory implements ProtocolAnnotation.ApiFactory<CommandDelegateBase> {

        @Override
        public CommandCallback createHostProvider(Context context) {
            return new ApiCommandCallback(context, "mail_api",
                    R.string.mail_api_defualt_scheme,
                    R.string.mail_api_default_host);
        }

        @Override
        public ru.pelraro.mailbox.cmd.Command<?, CommandStatus<?>> createAuthCommand(Context context, String accountName) {
            return new CommandContext(context, new CommandContext.Params(accountName, "ru.pelraro.mpop.token"));
        }

        @Override
        public NetworkCommand.ResponseDelegate createResponseDelegate(CommandDelegateBase commandDelegate) {
            return commandDelegate.new DefaultCallback();
        }

        @Override
        public ProtocolAnnotation.SessionSetter createSessionSetter(CommandDelegateBase commandDelegate) {
            return new MpopSessionCommand(commandDelegate);
        }

        @Override
        public NetworkResponseProcessor createResponseProcessor(NetworkCommand.Response networkResponse, NetworkCommand.ResponseDelegate commandDelegate) {
            return new LegacyResponseProcessor(networkResponse, commandDelegate);
        }
    }
}
