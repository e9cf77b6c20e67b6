/*
 * Factory for ObserverThread executors. Every accessor except directExecutor and immediate returns
 * one that posts runnables to the Android main looper; those two return one that runs runnables on
 * the calling thread. Each call builds a new executor instance.
 */
package ru.pelraro.mailbox.cmd;

import android.os.Handler;
import android.os.Looper;

public class MainThreadProvider {
    public static ObserverThread mainThreadExecutor(){
        return new MainThreadExecutor();
    }

    public static ObserverThread directExecutor(){
        return new DirectExecutor();
    }

    public static ObserverThread getInstance() {
        return mainThreadExecutor();
    }

    public static ObserverThread getMainThread() {
        return mainThreadExecutor();
    }

    public static ObserverThread getExecutor() {
        return mainThreadExecutor();
    }

    public static ObserverThread getMainThreadExecutor() {
        return mainThreadExecutor();
    }

    public static ObserverThread get() {
        return mainThreadExecutor();
    }

    public static ObserverThread mainThread() {
        return mainThreadExecutor();
    }

    public static ObserverThread mainThreadQueued() {
        return mainThreadExecutor();
    }

    public static ObserverThread getMainThreadAsync() {
        return mainThreadExecutor();
    }

    public static ObserverThread immediate() {
        return directExecutor();
    }

    /**
     * Runs the task synchronously before execute returns, on whatever thread called it.
     */
    private static class DirectExecutor implements ObserverThread {
        @Override
        public void execute(Runnable r) {
            r.run();
        }
    }

    private static class MainThreadExecutor implements ObserverThread {

        /**
         * Bound to the main looper, so posted tasks run on the UI thread no matter which thread
         * created the executor.
         */
        private final Handler handler= new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable r) {
            // Tasks are queued, not run inline, so they run later even when execute is called on
            // the main thread.
            handler.post(r);
        }
    }
}
