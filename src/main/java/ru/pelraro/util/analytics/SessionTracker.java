package ru.pelraro.util.analytics;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.utils.Locator;

/**
 * Base for per-session counters; implementations report them once when the session is persisted.
 */
public abstract class SessionTracker {

    /**
     * Records the crash before handing off to the previous handler, which may end the process.
     */
    protected class CrashHandlerWrapper implements Thread.UncaughtExceptionHandler{

        @NonNull
        private final Thread.UncaughtExceptionHandler delegate;

        CrashHandlerWrapper(@NonNull Thread.UncaughtExceptionHandler delegate) {
            this.delegate = delegate;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            onAppCrashed();
            delegate.uncaughtException(thread, ex);
        }
    }

    /**
     * Persist session meta info to permanent storage
     */
    public abstract void persistSession();

    /**
     * Mark this session as 'seen by user' session
     */
    public abstract void markUiVisible();

    /**
     * Increment errors seen by user
     */
    public abstract void incrementErrorsSeen();

    /**
     * Called when the application crashes.
     */
    public abstract void onAppCrashed();

    /**
     * Increment traffic received from API servers
     * @param bytesCount in bytes
     */
    public abstract void addApiRxBytes(long bytesCount);

    /**
     * Increment traffic sent to API servers
     * @param bytesCount in bytes
     */
    public abstract void addApiTxBytes(long bytesCount);


    /**
     * Increment traffic actually sent to API servers
     * @param bytesCount in bytes
     */
    public abstract void addApiTxSendBytes(long bytesCount);

    /**
     * Increment traffic received from ad servers for slots
     * @param bytesCount in bytes
     */
    public abstract void addAdSlotRxBytes(long bytesCount);

    /**
     * Increment traffic sent to ad servers for slots
     * @param bytesCount in bytes
     */
    public abstract void addAdSlotTxBytes(long bytesCount);

    /**
     * Increment traffic received from ad servers for links
     * @param bytesCount in bytes
     */
    public abstract void addAdLinkRxBytes(long bytesCount);

    /**
     * Increment traffic sent to ad servers for links
     * @param bytesCount in bytes
     */
    public abstract void addAdLinkTxBytes(long bytesCount);


    /**
     * Install the result as the thread's handler so that crashes reach onAppCrashed first.
     */
    public Thread.UncaughtExceptionHandler wrapUncaughtHandler(@NonNull Thread.UncaughtExceptionHandler delegate) {
        return new CrashHandlerWrapper(delegate);
    }

    public static SessionTracker from(@NonNull Context context) {
        return Locator.from(context).locate(SessionTracker.class);
    }
}
