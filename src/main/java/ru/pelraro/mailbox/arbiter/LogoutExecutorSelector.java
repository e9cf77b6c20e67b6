/*
 * Sends every single command to one shared single-thread executor, whatever name is asked for, and
 * rejects requests for a command-group executor.
 */
package ru.pelraro.mailbox.arbiter;

import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.ExecutorCommandExecutor;

public class LogoutExecutorSelector implements CommandContext {

    /**
     * One thread with a SynchronousQueue gives no waiting room, so a submission made while the
     * thread is busy is rejected and goes to CancelOnRejectHandler. The field is static, so all
     * instances share it.
     */
    private static final CommandExecutor logoutExecutor = new ExecutorCommandExecutor(new ThreadPoolExecutor(1, 1, 0L,
            TimeUnit.MILLISECONDS,
            new SynchronousQueue<Runnable>(),
            new NamedThreadFactory("Logout"),
            new CancelOnRejectHandler()));

    @Override
    public CommandExecutor getCommandGroupExecutor() {
        throw new IllegalStateException("Don't use this selector to run command groups");
    }

    @Override
    public CommandExecutor getSingleCommandExecutor(String name) {
        return logoutExecutor;
    }

    private static class CancelOnRejectHandler implements RejectedExecutionHandler {

        @Override
        public void rejectedExecution(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
            // A rejected Future is cancelled without interrupting, so its holder sees cancellation
            // instead of a RejectedExecutionException; a rejected runnable that is not a Future is
            // dropped without any signal.
            if (runnable instanceof Future<?>) {
                ((Future<?>)runnable).cancel(false);
            }
        }
    }

}
