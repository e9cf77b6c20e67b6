package ru.pelraro.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the main thread after a delay; a scheduled task can be cancelled until it has
 * run.
 */
public class TimerScheduler {

    public interface CancelHandle {

        void cancel();

        /**
         * Whether the task has run or was cancelled.
         */
        boolean isDone();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public CancelHandle schedule(long delayMillis, final Runnable task) {
        ScheduledTask scheduled = new ScheduledTask(task);
        mHandler.postDelayed(scheduled, delayMillis);
        return scheduled;
    }

    private class ScheduledTask implements Runnable, CancelHandle {

        private final Runnable mTask;
        private volatile boolean mDone;

        ScheduledTask(Runnable task) {
            mTask = task;
        }

        @Override
        public void run() {
            mDone = true;
            mTask.run();
        }

        @Override
        public void cancel() {
            mHandler.removeCallbacks(this);
            mDone = true;
        }

        @Override
        public boolean isDone() {
            return mDone;
        }
    }
}
