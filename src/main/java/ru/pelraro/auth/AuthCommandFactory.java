package ru.pelraro.auth;

import android.os.Bundle;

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
}
