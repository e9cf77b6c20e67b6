/*
 * Runs a wrapped command from inside the single command executor named "SERIAL" and blocks there
 * until the inner command finishes. onExecute starts the inner command with its own CommandContext
 * and returns its result, or a CommandStatus.ERROR if the wait is interrupted or fails. The outer
 * command holds the SERIAL executor while it waits, so the inner context refuses to hand that
 * executor out again.
 */
package ru.pelraro.mailbox.cmd.database;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.ExecutionException;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.ReusePolicy;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

public class SerialExecutionCommand extends Command<Void, Object> {

    private final Command<?, ?> command;

    private SerialExecutionCommand(Command<?, ?> command) {
        // Passes null params to the base, because the wrapped command is the only state this
        // command needs.
        super(null);
        this.command = command;
    }

    /**
     * Returns the wrapper typed as a plain Command, so callers can submit it in place of the
     * original.
     */
    public static Command<?, ?> wrap(Command<?, ?> command) {
        return new SerialExecutionCommand(command);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        return commandContext.getSingleCommandExecutor("SERIAL");
    }

    @Nullable
    @Override
    protected Object onExecute(CommandContext commandContext) {
        Object status;
        GuardedExecutorProvider guardedExecutorProvider = new GuardedExecutorProvider();
        try {
            // get() blocks this SERIAL task until the inner command completes. The inner command
            // picks its executors through guardedExecutorProvider rather than the outer context.
            status = command.execute(guardedExecutorProvider).get();
        } catch (InterruptedException | ExecutionException e) {
            // Both interruption and an execution failure become an error status result instead of
            // propagating.
            status = new CommandStatus.ERROR<>();
        }
        return status;
    }

    @NonNull
    @Override
    protected ReusePolicy getReusePolicy() {
        return new ReusePolicy.Default();
    }

    /**
     * CommandContext for the inner command. It delegates to the CommandExecutors singleton but
     * throws for "SERIAL": a task queued there would wait behind the outer command, and the outer
     * command is itself waiting for that task.
     */
    private static class GuardedExecutorProvider implements CommandContext {

        @Override
        public CommandExecutor getCommandGroupExecutor() {
            return CommandExecutors.getInstance().getCommandGroupExecutor();
        }

        @Override
        public CommandExecutor getSingleCommandExecutor(String name) {
            if ("SERIAL".equals(name)) {
                throw new IllegalStateException("Don't use Pools.SERIAL inside of this command because of deadlock");
            } else {
                return CommandExecutors.getInstance().getSingleCommandExecutor(name);
            }
        }
    }

}
