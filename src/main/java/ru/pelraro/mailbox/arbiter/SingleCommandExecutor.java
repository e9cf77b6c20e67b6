/*
 * Runs commands for one named executor on a thread pool taken from a factory, and replaces the
 * pool after it is shut down. Submissions with a ClassReusePolicy are deduplicated by key in
 * cachedFutures: a repeat with a key that is still cached gets the running future, and its
 * observers are attached to the running command. Other submissions become PrioritizedFutureTasks
 * held in a set until their callbacks remove them. Cached entries leave through
 * CacheListener.removeFromCache. Locking and the enabled flag follow the same read/write scheme as
 * the group executor.
 */
package ru.pelraro.mailbox.arbiter;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.collections4.Factory;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandController;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.FailedFuture;
import ru.pelraro.mailbox.cmd.MainThreadProvider;
import ru.pelraro.mailbox.cmd.ObservableCommand;
import ru.pelraro.mailbox.cmd.ObservableFutureTask;
import ru.pelraro.mailbox.cmd.Priority;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.ReusePolicy;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SingleCommandExecutor")
public class SingleCommandExecutor implements CommandExecutor {

    private final static Log log = Log.getLog(SingleCommandExecutor.class);
    /**
     * Keyed by the reuse policy key, which submit casts to Command; CacheListener removes an entry
     * by that same command.
     */
    private final ConcurrentMap<Object, ControllableFutureTask<?>> cachedFutures;
    private final Set<ObservableFutureTask> futures;
    private final Factory<ThreadPoolExecutor> executorFactory;
    private final CommandContext selector;
    private final ReadWriteLock lock;
    /**
     * Starts at Long.MAX_VALUE and is set to the current time by main-thread callbacks each time a
     * task finishes, is cancelled or fails.
     */
    private final AtomicLong lastActivity;
    @Nullable
    private ThreadPoolExecutor executor;
    private volatile boolean enabled;
    private final CommandProvider commandProvider;

    public SingleCommandExecutor(Factory<ThreadPoolExecutor> executorFactory, CommandContext selector, CommandProvider commandProvider) {
        lock = new ReentrantReadWriteLock();
        lastActivity = new AtomicLong(Long.MAX_VALUE);
        this.commandProvider = commandProvider;
        this.futures = Collections.synchronizedSet(new HashSet<ObservableFutureTask>());
        this.cachedFutures = new ConcurrentHashMap<>();
        this.executorFactory = executorFactory;
        this.selector = selector;
        this.enabled = true;
    }

    @Override
    public <R> CommandFuture<R> submit(ReusePolicy reusePolicy, Priority priority, final Callable<R> task) {
        lock.readLock().lock();
        try {
            if(!enabled) {
                // The factory's toString supplies the executor name in this message.
                return new FailedFuture<>("Executor " + executorFactory.toString() +  " was disabled");
            }
            if (reusePolicy instanceof ReusePolicy.ClassReusePolicy) {
                Command command = (Command) reusePolicy.getKey();
                CacheListener listener = new CacheListener(command);
                // The task and its controller are built before the cache is checked; if the key is
                // already present, both are discarded without ever running.
                ControllableFutureTask<R> controllableTask = new ControllableFutureTask<>(task, command, commandProvider.createController(reusePolicy.getControllerClass()), listener);
                controllableTask.setPriority(priority);
                // Because putIfAbsent is atomic, exactly one of several concurrent submitters with
                // the same key gets null and starts its task.
                ControllableFutureTask<?> activeTask = cachedFutures.putIfAbsent(reusePolicy.getKey(), controllableTask);
                if (activeTask == null) {
                    trackActivity(controllableTask);
                    // notifyStarted runs before the task is handed to the pool, so it precedes any
                    // work the task does.
                    controllableTask.notifyStarted();
                    obtainExecutor().execute(controllableTask);
                    return controllableTask;
                } else {
                    // The later command's progress observers are added to the running command, so
                    // both callers get progress. The existing future is returned through an
                    // unchecked cast to R.
                    attachObservers(command, activeTask);
                    return (CommandFuture<R>) activeTask;
                }
            } else {
                final PrioritizedFutureTask<R> futureTask = new PrioritizedFutureTask<>(task);
                futureTask.setPriority(priority);
                futureTask.observe(MainThreadProvider.getInstance(), new CommandFuture.CommandCallback<R>() {
                    @Override
                    public void onDone(R result) {
                        futures.remove(futureTask);
                    }

                    @Override
                    public void onCancelled() {
                        futures.remove(futureTask);
                    }

                    @Override
                    public void onError(Exception exc) {
                        futures.remove(futureTask);
                    }
                });
                // Plain tasks are timed by trackActivity and tracked in the set, but they never
                // enter cachedFutures.
                trackActivity(futureTask);
                futures.add(futureTask);
                obtainExecutor().execute(futureTask);
                return futureTask;
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void enable() {
        lock.writeLock().lock();
        try {
            log.i("Run " + executorFactory.toString() + " executor");
            enabled = true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void shutdown() {
        lock.writeLock().lock();
        try {
            log.i("Shutdown " + executorFactory.toString() + " executor");
            // Cached tasks are cancelled before plain ones, and both loops iterate copies because
            // cancellation can trigger callbacks and listeners that modify the collections.
            enabled = false;
            if (executor != null) {
                executor.shutdownNow();
            }
            for (ObservableFutureTask future : new ArrayList<>(cachedFutures.values())) {
                future.cancel();
            }
            cachedFutures.clear();
            for (ObservableFutureTask future : new ArrayList<>(futures)) {
                future.cancel();
            }
            futures.clear();
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void awaitTermination(long timeout, TimeUnit timeUnit) throws InterruptedException {
        ThreadPoolExecutor executorToStop;
        lock.readLock().lock();
        try {
            if (executor == null) {
                return;
            }
            executorToStop = executor;
            executor = null;
        } finally {
            lock.readLock().unlock();
        }
        // Waits after releasing the lock, on the pool detached above; the cleared field makes the
        // next submit create a fresh pool.
        executorToStop.awaitTermination(timeout, timeUnit);
    }

    @Override
    public void cancelAll() {
        lock.writeLock().lock();
        try {
            log.i("Cancel all futures from cache of " + executorFactory.toString() + " executor");
            for (ObservableFutureTask task : new ArrayList<>(cachedFutures.values())) {
                task.cancel();
            }
            cachedFutures.clear();
            log.i("Cancel all active futures from " + executorFactory.toString() + " executor");
            for (ObservableFutureTask task : new ArrayList<>(futures)) {
                task.cancel();
            }
            futures.clear();
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public boolean hasActiveFutures() {
        // Only cachedFutures is inspected; for example, if only plain tasks are running, this
        // returns false.
        for (ObservableFutureTask task : cachedFutures.values()) {
            if (!task.isDone()) {
                return true;
            }
        }
        return false;
    }

    private synchronized ThreadPoolExecutor obtainExecutor() {
        // Called only under the read lock; a shut-down pool is replaced by a new one from the
        // factory.
        if(executor == null || executor.isShutdown()) {
            executor = executorFactory.create();
        }
        return executor;
    }

    private void attachObservers(Command command, ControllableFutureTask cachedTask) {
        // Observers move only when both the new command and the cached command are
        // ObservableCommand; the new command keeps its own list unchanged.
        if (command instanceof ObservableCommand && cachedTask.getCommand() instanceof ObservableCommand) {
            ObservableCommand actualObservableCommand = (ObservableCommand) command;
            ObservableCommand cachedObservableCommand = (ObservableCommand) cachedTask.getCommand();
            for (ProgressObserver observer : (List<ProgressObserver>) actualObservableCommand.getObservers()) {
                cachedObservableCommand.addObserver(observer);
            }
        }
    }

    private <R> void trackActivity(CommandFuture<R> future) {
        future.observe(MainThreadProvider.getInstance(), new CommandFuture.CommandCallback<R>() {
            @Override
            public void onDone(R result) {
                lastActivity.set(System.currentTimeMillis());
            }

            @Override
            public void onCancelled() {
                lastActivity.set(System.currentTimeMillis());
            }

            @Override
            public void onError(Exception exc) {
                lastActivity.set(System.currentTimeMillis());
            }
        });
    }

    /**
     * Tied to one command. It lets that command's controller drop the cache entry, or run another
     * command through the same CommandContext.
     */
    private class CacheListener implements CommandController.Listener {
        private final Command<?, ?> command;

        public CacheListener(Command<?, ?> command) {
            this.command = command;
        }

        @Override
        public void removeFromCache() {
            cachedFutures.remove(command);
        }

        @Override
        public void executeWith(Command<?, ?> command) {
            // The parameter shadows the field, so the command passed in is the one run, through
            // the selector's normal executor lookup.
            command.execute(selector);
        }
    }
}
