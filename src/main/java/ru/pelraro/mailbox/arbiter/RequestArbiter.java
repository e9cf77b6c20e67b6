/*
 * Hands out one SingleCommandExecutor per name, each built on first request, plus one shared
 * CommandGroupExecutor. stop shuts all of them down and waits, and resumeWith re-enables them and
 * then runs the given commands. Lookups take the read lock and lifecycle changes take the write
 * lock, so no executor is handed out in the middle of a stop or resume. Instances are obtained
 * through Locator.
 */
package ru.pelraro.mailbox.arbiter;

import android.content.Context;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.collections4.Factory;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandController;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;

@LogConfig(logLevel = Level.D, logTag = "RequestArbiter")
public class RequestArbiter implements CommandContext {

    private final static Log log = Log.getLog(SingleCommandExecutor.class);
    private final Context context;
    /**
     * Executors stay in the map after stop; resume re-enables the same instances rather than
     * creating new ones.
     */
    private final Map<String, SingleCommandExecutor> executors;
    private final ExecutorFactory executorFactory;
    private final CommandExecutor commandGroupExecutor;
    private final ReadWriteLock lock;
    private final CommandProvider commandProvider;
    /**
     * Read and written only while the write lock is held.
     */
    private boolean active = true;

    public RequestArbiter(Context context, ExecutorFactory executorFactory) {
        this.context = context;
        this.executors = new ConcurrentHashMap<>();
        this.executorFactory = executorFactory;
        this.commandGroupExecutor = new CommandGroupExecutor();
        this.lock = new ReentrantReadWriteLock();
        this.commandProvider = new CommandProvider();
    }

    public static RequestArbiter from(Context context) {
        return Locator.from(context).locate(RequestArbiter.class);
    }

    @Override
    public CommandExecutor getCommandGroupExecutor() {
        lock.readLock().lock();
        try {
            return commandGroupExecutor;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public CommandExecutor getSingleCommandExecutor(String name) {
        lock.readLock().lock();
        try {
            // Runs under the read lock, so a lookup never interleaves with stop or resume.
            SingleCommandExecutor executor = executors.get(name);
            if(executor == null) {
                executor = createExecutor(name, executorFactory, commandProvider);
                executors.put(name, executor);
            }
            return executor;
        } finally {
            lock.readLock().unlock();
        }
    }

    protected SingleCommandExecutor createExecutor(final String name, final ExecutorFactory factory, CommandProvider provider) {
        // create is called each time the SingleCommandExecutor needs a new pool, including after a
        // shutdown. toString returns the name, which appears in that executor's log lines and
        // failed-future messages.
        return new SingleCommandExecutor(new Factory() {
            @Override
            public Object create() {
                return newThreadPool();
            }

            public ThreadPoolExecutor newThreadPool() {
                return factory.create(context, name);
            }

            @Override
            public String toString() {
                return name;
            }
        }, this, provider);
    }

    /**
     * Returns at the first executor with active work and takes no lock.
     */
    public boolean hasActiveCommands() {
        for (CommandExecutor executor : executors.values()) {
            if (executor.hasActiveFutures()) {
                return true;
            }
        }
        return commandGroupExecutor.hasActiveFutures();
    }

    public void resume() {
        resumeWith(Collections.<Command> emptyList());
    }

    public void resumeWith(Collection<Command> commands) {
        lock.writeLock().lock();
        try {
            // Does nothing when the arbiter is already active, so commands passed to an arbiter
            // that was never stopped are not run.
            if (active) {
                return;
            }
            active = true;
            for (CommandExecutor executor : executors.values()) {
                executor.enable();
            }
            commandGroupExecutor.enable();
            // Commands run after every executor is enabled, so their submissions are accepted
            // instead of failing.
            for (Command command : commands) {
                command.execute(this);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Shutdown and the snapshot happen under the write lock, and the waiting happens outside it.
     * Each executor waits up to the full timeout, so the total can reach one timeout per executor
     * plus one for the group. The method returns false only on interrupt; a timeout still returns
     * true.
     */
    public boolean stop(long timeout, TimeUnit timeUnit) {
        Map<String, SingleCommandExecutor> executorsSnapshot;
        lock.writeLock().lock();
        try {
            log.i("Stop request arbiter");
            active = false;
            for (CommandExecutor executor : executors.values()) {
                executor.shutdown();
            }
            commandGroupExecutor.shutdown();
            executorsSnapshot = new HashMap<>(executors);
        } finally {
            lock.writeLock().unlock();
        }
        try {
            for (CommandExecutor executor : executorsSnapshot.values()) {
                executor.awaitTermination(timeout, timeUnit);
            }
            commandGroupExecutor.awaitTermination(timeout, timeUnit);
            return true;
        } catch(InterruptedException exc) {
            log.e("Unable to stop arbiter");
            return false;
        }
    }

    /**
     * Cancels work without disabling anything, so new submissions are accepted right away.
     */
    public void cancelAll() {
        lock.writeLock().lock();
        try {
            for (CommandExecutor executor : executors.values()) {
                executor.cancelAll();
            }
            commandGroupExecutor.cancelAll();
        } finally {
            lock.writeLock().unlock();
        }
    }

    public <T extends CommandController> T getCommand(Class<T> commandClazz) {
        return commandProvider.getController(commandClazz);
    }
}
