/*
 * Holds a thread of the executor named SYNC until unlock() is called, the command is cancelled, or
 * the wait times out, then completes with null. SyncMailItemsCommand asks for the executor under
 * the same name.
 */
package ru.pelraro.mailbox.cmd;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Command with shared resource lock for synchronous commands execution.
 */
@LogConfig(logTag = "SyncLockTask")
public class SyncLockCommand extends Command {
    private static final Log log = Log.getLog(SyncLockCommand.class);
    /**
     * The count is one, so the first countDown from unlock() or onCancelled() releases the wait,
     * and any later calls have no effect.
     */
    private final CountDownLatch latch = new CountDownLatch(1);

    public SyncLockCommand() {
        super(null);
    }

    @Override
    @Nullable
    protected Object onExecute(CommandContext executor) {
        return await(executor);
    }

    public void unlock() {
        latch.countDown();
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("SYNC");
    }

    @Nullable
    protected Void await(CommandContext executor) {
        try {
            // wait for unlock() or cancellation, at most 95 seconds
            latch.await(95L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // An interrupt ends the wait early and is only logged, and the command still completes
            // with null.
            log.d("SyncLockTask has been interrupted");
        }
        log.d("SyncLockTask completed");
        return null;
    }

    @Override
    protected void onCancelled() {
        log.d("SyncLockTask canceled");
        // Cancelling releases the latch so the waiting thread does not sit out the full timeout.
        latch.countDown();
    }
}
