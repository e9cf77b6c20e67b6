package ru.pelraro.mailapp.service.background;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the device awake while background work runs: each {@link Claim} holds a partial wake lock
 * from {@link Claim#acquire()} to {@link Claim#release()}.
 */
public class BackgroundLock {

    /**
     * Longest a claim keeps the device awake, should release never come.
     */
    private static final long MAX_HOLD_MILLIS = 10 * 60 * 1000L;

    private final boolean mReferenceCounted;
    private final String mTag;

    public BackgroundLock(boolean referenceCounted, String tag) {
        mReferenceCounted = referenceCounted;
        mTag = tag;
    }

    public Claim claim(Context context) {
        PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mail:" + mTag);
        wakeLock.setReferenceCounted(mReferenceCounted);
        return new Claim(wakeLock);
    }

    public static class Claim {

        private final PowerManager.WakeLock mWakeLock;

        Claim(PowerManager.WakeLock wakeLock) {
            mWakeLock = wakeLock;
        }

        public void acquire() {
            mWakeLock.acquire(MAX_HOLD_MILLIS);
        }

        /**
         * Safe to call when the lock was never acquired or has timed out.
         */
        public void release() {
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
    }
}
