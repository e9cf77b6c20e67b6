/*
 * Stops the RequestArbiter passed as parameters, waiting up to the given timeout, and returns what
 * stop() returns. It throws IllegalStateException when the command context is that same arbiter
 * object, and otherwise runs on the "SYNC" single-command executor.
 */
package ru.pelraro.mailbox.cmd;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.TimeUnit;

import ru.pelraro.mailbox.arbiter.RequestArbiter;

public class RequestArbiterStopCmd extends Command<RequestArbiter, Boolean> {

    private final TimeUnit unit;
    private final long timeout;

    @Nullable
    @Override
    protected Boolean onExecute(CommandContext commandContext) {
        return stopArbiter(commandContext);
    }

    public RequestArbiterStopCmd(RequestArbiter arbiter, long timeout, TimeUnit units) {
        super(arbiter);
        this.timeout = timeout;
        this.unit = units;
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        // Compared by identity, so only that exact object is rejected; the check runs while the
        // executor is being chosen, before any stop is attempted.
        if (getParams() == commandContext) {
            throw new IllegalStateException("Unable to execute stop command of arbiter on the same arbiter");
        }
        return commandContext.getSingleCommandExecutor("SYNC");
    }

    @Nullable
    protected Boolean stopArbiter(CommandContext commandContext) {
        return getParams().stop(timeout, unit);
    }
}
