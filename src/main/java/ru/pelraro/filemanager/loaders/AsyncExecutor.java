/*
 * Runs prioritized thumbnail work on a small pool of background threads sized from the device's
 * CPU count. Tasks implement PriorityTask, and their compareTo decides the order in which the
 * PriorityBlockingQueue hands them to the threads. Callers queue work with execute and can
 * withdraw a still-queued task with removeTask. Threads come from ThumbnailThreadFactory, which
 * lowers their OS priority and logs whatever they throw.
 */
package ru.pelraro.filemanager.loaders;

import java.io.File;
import java.io.FilenameFilter;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "AsyncExecutor")
public class AsyncExecutor {
    private final static Log log = Log.getLog(AsyncExecutor.class);

    private final ThreadPoolExecutor executor;

    AsyncExecutor() {
        final int cpus = countCpus();
        // Core and maximum size are equal, so the pool keeps at most cpus threads and further
        // tasks wait in the unbounded priority queue.
        executor = new ThreadPoolExecutor(cpus, cpus, 60L, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(),
                new ThumbnailThreadFactory(10),
                new ThreadPoolExecutor.DiscardOldestPolicy());
        // Even core threads stop after 60 idle seconds, so an idle pool shrinks to no threads and
        // starts them again on the next task.
        executor.allowCoreThreadTimeOut(true);
    }

    public void execute(final PriorityTask task) {
        executor.execute(task);
    }

    /** Если данная задача сейчас исполняется, она проигнорируется */
    public void removeTask(final PriorityTask task) {
        log.d("mExecutor queue " + executor.getQueue().size());
        executor.remove(task);
    }

    // Counts the cpu entries in sysfs as well as the runtime's processors, capped at 3
    private int countCpus() {
        File[] cpuInfo = null;
        try {
            final File dir = new File("/sys/devices/system/cpu/");
            final Pattern pattern = Pattern.compile("cpu[0-9]+");
            cpuInfo = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String fileName) {
                    return pattern.matcher(fileName).matches();
                }
            });
        } catch (Throwable e) {
            log.e("Failed to calculate accurate cpu count", e);
        }

        // listFiles yields null when the directory can't be read, which counts as zero here so the
        // runtime's processor count decides.
        final int detectedCpus = cpuInfo != null ? cpuInfo.length : 0;
        return Math.min(3, Math.max(Math.max(1, Runtime.getRuntime().availableProcessors()), detectedCpus));
    }

    /**
     * Tasks must be mutually comparable because the pool's PriorityBlockingQueue orders queued
     * work by compareTo.
     */
    interface PriorityTask extends Comparable<PriorityTask>, Runnable {

        int getPriority();

        Long getId();

        void cancel();
    }

    public static final class ThumbnailThreadFactory implements ThreadFactory {
        private int threadPriority;
        private int threadCount;

        public ThumbnailThreadFactory(int threadPriority) {
            this.threadPriority = threadPriority;
        }

        @Override
        public synchronized Thread newThread(Runnable r) {
            final Thread thread = new Thread(r, "thumbnail-thread-" + threadCount) {
                @Override
                public void run() {
                    // Android's setThreadPriority applies to the calling thread, so it runs here
                    // inside run rather than on the thread that creates this one.
                    android.os.Process.setThreadPriority(threadPriority);
                    try {
                        super.run();
                    } catch (Throwable e) {
                        log.d("exception in thumbnail thread", e);
                    }
                }
            };
            threadCount++;
            return thread;
        }
    }
}
