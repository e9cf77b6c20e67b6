package ru.pelraro.mailbox.arbiter;

import android.content.Context;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Builds the thread pool behind each named single-command executor of a RequestArbiter. Waiting
 * tasks leave the queue by priority. SERIAL, SYNC, IMAP and ADVERTISING run one
 * command at a time; NETWORK four; the rest two. Idle threads end after a minute.
 */
public class ExecutorFactory {

    private static final long KEEP_ALIVE_SECONDS = 60;

    public ThreadPoolExecutor create(Context context, String name) {
        int threads = threadsFor(name);
        ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>(), new NamedThreadFactory(name));
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    private static int threadsFor(String name) {
        switch (name) {
            case "SERIAL":
            case "SYNC":
            case "IMAP":
            case "ADVERTISING":
                return 1;
            case "NETWORK":
                return 4;
            default:
                return 2;
        }
    }
}
