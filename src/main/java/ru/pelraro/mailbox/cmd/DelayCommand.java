/*
 * Blocks a "SYNC" executor thread for roughly the requested delay and finishes early when
 * cancelled. onCancelled opens the latch that runDelay waits on. Reuse is governed by a
 * ClassReusePolicy tied to SyncCacheController. Identity-based equals and hashCode keep two delays
 * with the same time from being treated as the same command.
 */
package ru.pelraro.mailbox.cmd;

import android.support.annotation.NonNull;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mailbox.arbiter.SyncCacheController;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "DelayTask")
public class DelayCommand extends Command {

    private static final Log log = Log.getLog(DelayCommand.class);

    private final CountDownLatch completionLatch = new CountDownLatch(1);

    @Override
    protected Object onExecute(CommandContext commandContext) {
        return runDelay(commandContext);
    }

    public DelayCommand(Long time) {
        super(time);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext executorProvider) {
        return executorProvider.getSingleCommandExecutor("SYNC");
    }

    @NonNull
    @Override
    protected ReusePolicy getReusePolicy() {
        return new ReusePolicy.ClassReusePolicy(this, SyncCacheController.class);
    }

    protected Void runDelay(CommandContext executorProvider) {
        log.d("Delay task started");
        // Example: a param of 5500 ms waits at most 5500 / 1000 + 2 = 7 seconds, and anything
        // under 1000 ms waits 2 seconds. The param must be a non-null Long, or the unboxing fails.
        try {
            // the delay is given in milliseconds; waits in whole seconds with a small margin, or until cancelled
            completionLatch.await(((Long) getParams()).longValue() / 1000L + 2L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // An interruption is only logged, so the method still returns normally, as if the
            // delay had elapsed.
            log.d("Delay task unexpectedly interrupted");
        }
        log.d("Delay task completed");
        return null;
    }

    @Override
    public void onCancelled() {
        log.d("Delay task cancel");
        // Releasing the latch makes a pending await return at once. If cancel comes before the
        // wait starts, the later await returns immediately.
        completionLatch.countDown();
    }

    @Override
    public boolean equals(Object o) {
        // Equality is by identity so that each delay instance stays distinct, whatever its
        // parameter.
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
