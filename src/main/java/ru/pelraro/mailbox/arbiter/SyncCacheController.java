/*
 * Coordinates mail sync commands with push inserts and "latest" commands. Submitted
 * SyncMailItemsCommands and their futures are tracked as pending. An InsertPushCommand copies the
 * pending syncs into a snapshot and cancels them, and when it finishes the copies are re-executed
 * through the listener. A LatestCommand cancels the previous latest command and all pending syncs.
 * Every read or write of this state happens while one lock is held.
 */
package ru.pelraro.mailbox.arbiter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ru.pelraro.mailbox.cmd.CacheController;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandController;
import ru.pelraro.mailbox.cmd.LatestCommand;
import ru.pelraro.mailbox.cmd.SyncMailItemsCommand;
import ru.pelraro.mailbox.cmd.database.InsertPushCommand;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SyncCacheController")
public class SyncCacheController extends CacheController {

    private static final Log log = Log.getLog(SyncCacheController.class);
    private final Lock lock = new ReentrantLock();

    private final Set<Command<?, ?>> pendingCommands = new HashSet<>();
    /**
     * Replaced only when pending syncs exist at snapshot time and never cleared otherwise. For
     * example, insert A with S1 and S2 pending stores copies of both; insert B with nothing
     * pending leaves those copies, and they are dispatched again when B finishes.
     */
    private final Set<SyncMailItemsCommand> snapshotCommands = new HashSet<>();
    private final Set<Future<?>> pendingFutures = new HashSet<>();
    private Command<?, ?> latestCommand;
    private Future<?> latestFuture;

    @Override
    public void onCommandSubmitted(Command<?, ?> command, Future<?> future) {
        lock.lock();
        try {
            if (command instanceof InsertPushCommand) {
                // The snapshot must come first, because cancelPendingFutures clears
                // pendingCommands.
                takeSnapshot();
                cancelPendingFutures();
            } else if (command instanceof SyncMailItemsCommand) {
                pendingCommands.add(command);
                pendingFutures.add(future);
            } else if (command instanceof LatestCommand) {
                if (latestFuture != null) {
                    // The previous latest command is interrupted before the new one replaces it.
                    latestFuture.cancel(true);
                }
                latestCommand = command;
                latestFuture = future;
                cancelPendingFutures();
            }
        } finally {
            lock.unlock();
        }
    }

    private void takeSnapshot() {
        if (!pendingCommands.isEmpty()) {
            snapshotCommands.clear();
        }
        for (Command<?, ?> command : pendingCommands) {
            snapshotCommands.add((SyncMailItemsCommand) ((SyncMailItemsCommand) command).copy());
        }
    }

    /**
     * Both sets are cleared only when futures were pending; futures are cancelled with
     * interruption.
     */
    private void cancelPendingFutures() {
        if (!pendingFutures.isEmpty()) {
            for (Future<?> future : new ArrayList<>(pendingFutures)) {
                future.cancel(true);
            }
            pendingFutures.clear();
            pendingCommands.clear();
        }
    }

    private void dispatchSnapshot(CommandController.Listener listener) {
        for (SyncMailItemsCommand command : snapshotCommands) {
            listener.executeWith(command);
        }
    }

    @Override
    public void onCommandFinished(Command<?, ?> command, Future<?> future, CommandController.Listener listener) {
        lock.lock();
        try {
            pendingCommands.remove(command);
            pendingFutures.remove(future);
            // The comparison is by identity, so only the exact instance stored as latest clears
            // the latest slot.
            if (latestCommand == command) {
                latestCommand = null;
                latestFuture = null;
            }
            if (command instanceof InsertPushCommand) {
                dispatchSnapshot(listener);
            }
            // The superclass runs after this bookkeeping and still under the lock.
            super.onCommandFinished(command, future, listener);
        } finally {
            lock.unlock();
        }
    }
}
