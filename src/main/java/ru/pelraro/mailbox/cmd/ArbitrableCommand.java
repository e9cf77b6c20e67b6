/*
 * Runs a fixed set of commands concurrently, waits for all of them and returns a map from each
 * command to its outcome. Each command gets a ResultHolder preset to NOT_COMPLETED. executeSingle
 * starts the command and observes its future; storeResult then records the outcome and counts down
 * a latch sized to the number of commands. executeAll blocks on that latch and then copies the
 * holders into a map. An optional listener set through setCallbacks is told about each result on
 * the given executor, and a read-write lock keeps a callback swap from interleaving with result
 * delivery.
 */
package ru.pelraro.mailbox.cmd;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "SimultaneousCommandGroup", logLevel = Level.W)
public class ArbitrableCommand extends Command<Void, Object> {
    private static final Log log = Log.getLog(ArbitrableCommand.class);

    /**
     * Counted down exactly once per command, either when its result is stored or when it is
     * skipped because this group is already cancelled, so await returns only after every command
     * is accounted for.
     */
    private final CountDownLatch latch;

    /**
     * Keys are fixed in the constructor. Passing the same command twice leaves one entry, and
     * because the latch is sized from this map, the count still matches the number of countDown
     * calls.
     */
    private final Map<Command<?, ?>, ResultHolder> holders = new ConcurrentHashMap<Command<?, ?>, ResultHolder>();
    /**
     * Every storeResult takes the read lock, so several results can be stored at once.
     * setCallbacks takes the write lock, so the executor and the listener are replaced together
     * while no result is being delivered.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    private ObserverThread callbackExecutor;
    private SingleCommandCallback listener;

    private static class ResultHolder {
        private Object value;
        private CommandFuture<?> future;

        ResultHolder(Object value) {
            setValue(value);
        }

        void setValue(Object value) {
            this.value = value;
        }

        public void setFuture(CommandFuture<?> future) {
            this.future = future;
        }

        public CommandFuture<?> getFuture() {
            return future;
        }

        public Object getValue() {
            return value;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }

    /**
     * Routes the plain result through getResults, so callers always get a read-only map, or an
     * empty one before execution.
     */
    @Override
    public Object getResult() {
        return getResults();
    }

    public ArbitrableCommand(Command<?, ?>...commands) {
        super(null);
        for (Command<?, ?> command : commands) {
            holders.put(command, new ResultHolder(new CommandStatus.NOT_COMPLETED()));
        }
        // Example: three distinct commands give a latch of 3, and executeAll resumes after the
        // third stored or skipped result.
        latch = new CountDownLatch(holders.size());
    }

    @Nullable
    @Override
    protected Object onExecute(CommandContext commandContext) {
        return executeAll(commandContext);
    }

    @Nullable
    protected Map<Command<?, ?>, Object> executeAll(CommandContext commandContext) {
        // Iterates over a copy of the keys, so starting a command never walks the live map.
        final Set<Command<?, ?>> commands = new HashSet<Command<?, ?>>();
        commands.addAll(holders.keySet());
        for (final Command<?, ?> command : commands) {
            executeSingle(command, commandContext);
        }
        try {
            // If the wait is interrupted, the exception is only logged and the current holder
            // values are returned; commands still running then appear as NOT_COMPLETED.
            latch.await();
        } catch (InterruptedException e) {
            log.e(e.getMessage(), e);
        }
        return collectResults();
    }

    protected <P, R> void executeSingle(final Command<P, R> command, CommandContext commandContext) {
        // A cancelled group starts no further commands but still counts down, so executeAll does
        // not block forever; the holder for that command keeps NOT_COMPLETED.
        if (isCancelled()) {
            latch.countDown();
        } else {
            CommandFuture<R> future = command.execute(commandContext);
            holders.get(command).setFuture(future);
            // Both the cancel and the error callbacks store null, so in the result map a failed
            // command looks the same as one that finished with a null result.
            future.observe(MainThreadProvider.directExecutor(), new CommandFuture.CommandCallback<R>() {
                @Override
                public void onDone(R result) {
                    storeResult(command, result);
                }

                @Override
                public void onCancelled() {
                    storeResult(command, null);
                }

                @Override
                public void onError(Exception exception) {
                    storeResult(command, null);
                }
            });
        }
    }

    private Map<Command<?, ?>, Object> collectResults() {
        HashMap<Command<?, ?>, Object> result = new HashMap<Command<?, ?>, Object>();
        for (Map.Entry<Command<?, ?>, ResultHolder> entry : holders.entrySet()) {
            result.put(entry.getKey(), entry.getValue().getValue());
        }
        return result;
    }

    private <T> void storeResult(final Command<?, T> command, T result) {
        lock.readLock().lock();
        try {
            final ResultHolder holder = holders.get(command);
            // Once the group is cancelled, any late result is replaced with CANCELLED instead of
            // the value the command produced.
            holder.setValue(isCancelled() ? new CommandStatus.CANCELLED() : result);
            latch.countDown();
            // Without a listener nothing is scheduled. The executor and the listener are set
            // together in setCallbacks, so this check also covers the executor.
            if (listener != null) {
                callbackExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        //noinspection unchecked
                        listener.onSingleComplete(command, (T) holder.getValue());
                    }
                });
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Results stored before this call are not replayed; only results that arrive afterwards reach
     * the new listener.
     */
    public void setCallbacks(ObserverThread callbackExecutor, SingleCommandCallback listener) {
        lock.writeLock().lock();
        try {
            this.callbackExecutor = callbackExecutor;
            this.listener = listener;
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        for (ResultHolder holder : holders.values()) {
            CommandFuture<?> future = holder.getFuture();
            if (future != null) {
                future.cancel();
            }
        }
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        return commandContext.getCommandGroupExecutor();
    }

    public synchronized Map<Command<?, ?>, Object> getResults() {
        // The stored result is the map that executeAll returned; before execution it is null and
        // an empty map is returned instead.
        final Map<Command<?, ?>, Object> result = (Map<Command<?, ?>, Object>)super.getResult();
        return result == null ? Collections.<Command<?, ?>, Object>emptyMap() : Collections.unmodifiableMap(result);
    }
}
