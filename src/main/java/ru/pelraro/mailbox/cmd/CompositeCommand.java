package ru.pelraro.mailbox.cmd;

import java.util.LinkedList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Runs its child commands one after another, each on its own executor, waiting for each before
 * the next. Children may add further children while it runs. A child that fails or is cancelled
 * (the group's result is then ERROR or CANCELLED), or cancelling the group, drops the children not
 * yet run. onExecutionComplete follows the last
 * child.
 */
@LogConfig(logLevel = Level.D, logTag = "CompositeCommand")
public class CompositeCommand extends Command<Object, Object> {

    private static final Log LOG = Log.getLog(CompositeCommand.class);

    private final LinkedList<Command<?, ?>> commands = new LinkedList<>();
    @Nullable
    private volatile Command<?, ?> currentCommand;
    @Nullable
    private volatile Future<?> currentFuture;

    public CompositeCommand() {
        super(null);
    }

    public void addCommand(Command<?, ?> command) {
        synchronized (commands) {
            commands.add(command);
        }
    }

    /**
     * Puts the command before the ones still waiting, so that it runs next.
     */
    public void addCommandAtFront(Command<?, ?> command) {
        synchronized (commands) {
            commands.addFirst(command);
        }
    }

    public void removeAllCommands() {
        synchronized (commands) {
            commands.clear();
        }
    }

    public boolean hasMoreCommands() {
        synchronized (commands) {
            return !commands.isEmpty();
        }
    }

    /**
     * The child running now, or the last one run.
     */
    @Nullable
    public Command<?, ?> getCurrentCommand() {
        return currentCommand;
    }

    @Nullable
    @Override
    protected Object onExecute(CommandContext commandContext) {
        Command<?, ?> next;
        while (!isCancelled() && (next = nextCommand()) != null) {
            currentCommand = next;
            onExecuteCommand(next, commandContext);
        }
        return getResult();
    }

    @Nullable
    private Command<?, ?> nextCommand() {
        synchronized (commands) {
            return commands.poll();
        }
    }

    /**
     * Runs one child and returns its result; null when it failed or was cancelled, which also
     * drops the remaining children.
     */
    @Nullable
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext commandContext) {
        CommandFuture<T> future = command.execute(commandContext);
        currentFuture = future;
        try {
            return getResultFromFuture(future);
        } finally {
            currentFuture = null;
        }
    }

    /**
     * Waits for the running child's result. A child that failed, or a wait that was interrupted,
     * makes the group's result ERROR; a cancelled child makes it CANCELLED. Either gives null and
     * drops the children not yet run.
     */
    @Nullable
    protected <T> T getResultFromFuture(Future<T> future) {
        try {
            return future.get();
        } catch (InterruptedException | ExecutionException e) {
            Command<?, ?> command = currentCommand;
            LOG.w("Command " + (command == null ? null : command.getClass().getSimpleName()) + " did not complete: " + e);
            setResult(new CommandStatus.ERROR<>(e));
            removeAllCommands();
            if (e instanceof InterruptedException) {
                future.cancel(true);
                Thread.currentThread().interrupt();
            }
        } catch (CancellationException e) {
            setResult(new CommandStatus.CANCELLED<>());
            removeAllCommands();
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        removeAllCommands();
        Future<?> future = currentFuture;
        if (future != null) {
            future.cancel(true);
        }
    }

    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        return commandContext.getCommandGroupExecutor();
    }
}
