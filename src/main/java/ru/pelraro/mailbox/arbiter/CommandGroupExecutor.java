/*
 * Runs command groups on a cached thread pool that is created on demand and whose threads belong
 * to a private marker class. Any submission made from one of those threads goes to a
 * NestedCommandExecutor instead of back onto the pool. Unfinished tasks sit in a synchronized set
 * and are removed by their own completion callbacks. submit holds the read lock, while enable,
 * shutdown and cancelAll hold the write lock, so no submission interleaves with a shutdown. After
 * shutdown, submit returns failed futures until enable is called.
 */
package ru.pelraro.mailbox.arbiter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.FailedFuture;
import ru.pelraro.mailbox.cmd.MainThreadProvider;
import ru.pelraro.mailbox.cmd.NestedCommandExecutor;
import ru.pelraro.mailbox.cmd.ObservableFutureTask;
import ru.pelraro.mailbox.cmd.Priority;
import ru.pelraro.mailbox.cmd.ReusePolicy;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "CommandGroupExecutor")
public class CommandGroupExecutor implements CommandExecutor {

    private static final Log log = Log.getLog(CommandGroupExecutor.class);

    /**
     * The read side guards submission and the write side guards lifecycle changes; pool creation
     * itself is serialized separately by obtainExecutor.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    @Nullable
    private ExecutorService executor;
    /**
     * Holds submitted tasks until their done, cancelled or error callback removes them;
     * hasActiveFutures and the cancel paths read it.
     */
    private final Set<ObservableFutureTask> futures;
    private final CommandExecutor fallbackExecutor;
    /**
     * Volatile so the flag written under the write lock is seen by threads reading it.
     */
    private volatile boolean enabled = true;

    public CommandGroupExecutor() {
        futures = Collections.synchronizedSet(new HashSet<ObservableFutureTask>());
        fallbackExecutor = new NestedCommandExecutor();
    }

    @Override
    public <R> CommandFuture<R> submit(ReusePolicy reusePolicy, Priority priority, final Callable<R> callable) {
        lock.readLock().lock();
        try {
            if(!enabled){
                // A disabled executor never queues work; the caller gets an already failed future.
                return new FailedFuture<>("Command group executor was disabled");
            }
            // AsyncPoolThread is created only by PoolThreadFactory, so this test tells whether the
            // caller is itself running group work.
            if (!(Thread.currentThread() instanceof AsyncPoolThread)) {
                final ObservableFutureTask<R> task = new ObservableFutureTask<>(callable);
                // Callbacks are delivered through MainThreadProvider, so removal from the set
                // happens after the task completes, and hasActiveFutures can briefly still report
                // it.
                task.observe(MainThreadProvider.getInstance(), new CommandFuture.CommandCallback<R>() {
                    @Override
                    public void onDone(R result) {
                        futures.remove(task);
                    }

                    @Override
                    public void onCancelled() {
                        futures.remove(task);
                    }

                    @Override
                    public void onError(Exception exc) {
                        futures.remove(task);
                    }
                });
                // The task joins the set before it is executed, so its removal callback cannot run
                // before it is added.
                futures.add(task);
                // The pool is created lazily and again after shutdown has been called on it; this runs
                // under the read lock, so enable then submit gets a fresh pool.
                obtainExecutor().execute(task);
                return task;
            }
        } finally {
            lock.readLock().unlock();
        }
        // Already running on a pool thread: hand over to the fallback executor outside the lock
        return fallbackExecutor.submit(reusePolicy, priority, callable);
    }

    @Override
    public void enable() {
        lock.writeLock().lock();
        try {
            enabled = true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void shutdown() {
        lock.writeLock().lock();
        try {
            log.i("Shutdown CommandGroup executor");
            // Cleared first, under the write lock, so any submit that acquires the lock afterwards
            // returns a failed future.
            enabled = false;
            if (executor != null) {
                // shutdownNow interrupts running workers; the field keeps the pool so
                // awaitTermination can wait on it later.
                executor.shutdownNow();
            }
            // Iterates a copy because cancelling fires callbacks that remove entries from the same
            // set.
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
        // Detaches the pool while holding the lock, then waits after releasing it, so the wait
        // does not block the lock; the cleared field makes the next obtainExecutor build a new
        // pool. If no pool was ever created, it returns immediately.
        ExecutorService executorToStop;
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
        executorToStop.awaitTermination(timeout, timeUnit);
    }

    @Override
    public void cancelAll() {
        lock.writeLock().lock();
        try {
            log.i("Cancel all active futures of CommandGroup executor");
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
        // Reads the synchronized set without taking the read/write lock.
        return !futures.isEmpty();
    }

    /**
     * Synchronized on the instance so that two submitters holding the read lock together cannot
     * both create a pool.
     */
    private synchronized ExecutorService obtainExecutor() {
        if (executor == null || executor.isShutdown()) {
            this.executor = Executors.newCachedThreadPool(new PoolThreadFactory());
        }
        return executor;
    }

    private static class PoolThreadFactory implements ThreadFactory {

        private final AtomicInteger threadCounter;

        private PoolThreadFactory() {
            this.threadCounter = new AtomicInteger(1);
        }

        @Override
        public Thread newThread(@NonNull Runnable runnable) {
            // Numbering starts at 1 for each new factory, and each new pool gets a new factory, so
            // names restart after a shutdown; for example, the first thread is
            // "Command-Group-Executor-Pool-Thread-1".
            String threadName = String.format("Command-Group-Executor-Pool-Thread-%d",
                    threadCounter.getAndIncrement());
            return new AsyncPoolThread(runnable, threadName);
        }
    }

    /**
     * Нужно для проверки того, что работа запущена в пуле GroupExecutor.
     */
    private static class AsyncPoolThread extends Thread {

        public AsyncPoolThread(Runnable runnable, String name) {
            super(runnable, name);
        }
    }
}
