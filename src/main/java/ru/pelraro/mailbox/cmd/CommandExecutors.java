/*
 * Holds one process-wide CommandContext and creates a SharedExecutorProvider lazily on the first
 * request. Reads and replacements share one lock, so a concurrent get and set cannot interleave.
 * getInstance and getDefaultExecutor are plain aliases of getExecutorProvider.
 */
package ru.pelraro.mailbox.cmd;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CommandExecutors {

    private static CommandContext executorProvider;
    private static final Lock LOCK = new ReentrantLock();

    public static CommandContext getExecutorProvider() {
        LOCK.lock();
        try {
            if (executorProvider == null) {
                executorProvider = new SharedExecutorProvider();
            }
            return executorProvider;
        } finally {
            LOCK.unlock();
        }
    }

    public static CommandContext getInstance() {
        return getExecutorProvider();
    }

    public static CommandContext getDefaultExecutor() {
        return getExecutorProvider();
    }

    /**
     * Setting null makes the next get create a fresh default provider.
     */
    public static void setExecutorProvider(CommandContext executorProvider) {
        LOCK.lock();
        try {
            CommandExecutors.executorProvider = executorProvider;
        } finally {
            LOCK.unlock();
        }
    }
}
