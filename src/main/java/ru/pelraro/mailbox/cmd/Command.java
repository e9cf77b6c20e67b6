package ru.pelraro.mailbox.cmd;

import java.util.concurrent.Callable;

import javax.annotation.Nullable;

/**
 * A unit of work with parameters P and a result R. execute hands it to the executor that
 * selectCodeExecutor picks from the context; there onExecute runs, its value becomes the result,
 * and the returned future yields it (or the error onExecute threw, or the cancellation).
 * Cancelling the future cancels the command too. An equal command that the executor answers
 * with the future of one already running takes on that one's result.
 */
public abstract class Command<P, R> {

    private final P params;
    private volatile R result;
    private volatile boolean cancelled;
    private volatile boolean executed;

    public Command(@Nullable P params) {
        this.params = params;
    }

    public P getParams() {
        return params;
    }

    @Nullable
    public R getResult() {
        return result;
    }

    protected void setResult(@Nullable R result) {
        this.result = result;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Whether the command has been run (taken up by its executor), whatever its outcome.
     */
    public boolean isExecuted() {
        return executed;
    }

    /**
     * Marks the command cancelled (or not) without the onCancelled call of {@link #cancel()}.
     */
    protected void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * Marks the command cancelled and calls onCancelled once. A command cancelled before it
     * starts does not run.
     */
    public void cancel() {
        synchronized (this) {
            if (cancelled) {
                return;
            }
            cancelled = true;
        }
        onCancelled();
    }

    protected void onCancelled() {
    }

    public CommandFuture<R> execute(CommandContext commandContext) {
        return execute(commandContext, Priority.MEDIUM);
    }

    public CommandFuture<R> execute(final CommandContext commandContext, Priority priority) {
        CommandFuture<R> future = selectCodeExecutor(commandContext).submit(getReusePolicy(), priority, new Callable<R>() {
            @Override
            public R call() {
                return executeCommand(commandContext);
            }
        });
        future.observe(MainThreadProvider.directExecutor(), new CommandFuture.CommandCallback<R>() {
            @Override
            public void onDone(R result) {
                if (!executed) {
                    setResult(result);
                }
            }

            @Override
            public void onError(Exception e) {
            }

            @Override
            public void onCancelled() {
                cancel();
            }
        });
        return future;
    }

    /**
     * Runs onExecute on the calling thread and keeps its value as the result, unless the command
     * was cancelled meanwhile. onExecutionComplete, then onDone, follow in either case.
     */
    @SuppressWarnings("unchecked")
    R executeCommand(CommandContext commandContext) {
        executed = true;
        if (!isCancelled()) {
            Object value = onExecute(commandContext);
            if (!isCancelled()) {
                setResult((R) value);
            }
            onExecutionComplete();
            onDone();
        }
        return getResult();
    }

    /**
     * Called once the work is over and its result is set; a group calls it after its last child.
     */
    protected void onExecutionComplete() {
    }

    protected void onDone() {
    }

    /**
     * By default equal commands share one run on a single-command executor.
     */
    protected ReusePolicy getReusePolicy() {
        return new ReusePolicy.ClassReusePolicy(this);
    }

    /**
     * Does the work on the executor's thread; the value becomes the result (of type R).
     */
    @Nullable
    protected abstract Object onExecute(CommandContext commandContext);

    protected abstract CommandExecutor selectCodeExecutor(CommandContext commandContext);
}
