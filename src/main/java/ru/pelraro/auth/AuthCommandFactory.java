package ru.pelraro.auth;

import android.content.Context;
import android.os.Bundle;

import ru.pelraro.OAuthConfig;
import ru.pelraro.auth.request.OAuthRequest;
import ru.pelraro.auth.request.YahooAuthRequest;
import ru.pelraro.auth.request.YandexAuthRequest;
import ru.pelraro.mailbox.cmd.server.CommandCallback;

import java.util.concurrent.ExecutionException;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Log;

/**
 * Runs the sign-in requests of the authenticator's strategies, which wait for their answer: the
 * request runs on its own executor and the calling (binder) thread waits for it.
 */
final class AuthCommandFactory {

    private static final Log LOG = Log.getLog(AuthCommandFactory.class);

    private AuthCommandFactory() {
    }

    /**
     * @return the request's status; NOT_EXECUTED when it did not run to its end
     */
    static CommandStatus<?> execute(Command<?, ?> command, Bundle options) {
        try {
            command.execute(CommandExecutors.getInstance()).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOG.w("Sign-in request interrupted", e);
        } catch (ExecutionException e) {
            LOG.w("Sign-in request failed", e);
        }
        Object result = command.getResult();
        return result instanceof CommandStatus ? (CommandStatus<?>) result : new CommandStatus.NOT_EXECUTED<>();
    }

    static Command<?, ?> createOAuthCommand(Context context, CommandCallback hostProvider, String code, OAuthConfig config, Bundle options) {
        return new OAuthRequest(context, hostProvider, code, config);
    }

    static Command<?, ?> createYandexCommand(Context context, CommandCallback hostProvider, String code, OAuthConfig config, Bundle options) {
        return new YandexAuthRequest(context, hostProvider, code, config);
    }

    static Command<?, ?> createYahooCommand(Context context, CommandCallback hostProvider, String code, OAuthConfig config, Bundle options) {
        return new YahooAuthRequest(context, hostProvider, code, config);
    }

    /**
     * Like {@link #execute}: the O2 strategies' name for it.
     */
    static CommandStatus<?> executeRequest(Command<?, ?> command, Bundle options) {
        return execute(command, options);
    }
}
