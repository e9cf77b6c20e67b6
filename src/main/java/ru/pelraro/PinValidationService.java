/*
 * Decides whether the app PIN lock is active from two inputs: the timeout choice in PIN storage
 * and a last-entered timestamp in default shared preferences. PinLifecycleListener ties the
 * decision to app visibility. Going to the background starts an expiry timer that clears the flag
 * after the timeout. Coming to the foreground re-evaluates the flag from the stored timestamp.
 * While the flag is set, a repeating timer rewrites the timestamp every 30 seconds. Starting
 * either timer cancels both existing ones first.
 */
package ru.pelraro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.my.mail.R;

import java.util.Timer;
import java.util.TimerTask;

import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.utils.TimeUtils;
import ru.pelraro.utils.lifecycle.LifecycleCallbacks.BackgroundForegroundListener;

public class PinValidationService {

    private final static String LAST_PIN_ENTERED_TIME = "app_protection_pin_last_entered_time";
    /**
     * Volatile because timer threads clear it while lifecycle callbacks read and set it.
     */
    private volatile boolean locked;
    private Context context;
    private TimeUtils.TimeProvider timeUtils;
    private Timer lockCheckTimer;
    private Timer lockExpiryTimer;

    public PinValidationService(Context context) {
        this.context = context.getApplicationContext();
        timeUtils = new TimeUtils.TimeProvider();
    }

    public PinLifecycleListener createLifecycleListener(){
        return new PinLifecycleListener();
    }

    public void checkLockState(){
        PinExpiredTimeout timeout = getPinExpiredTimeout(context);
        long lastEnteredTime = getLastEnteredTime(context);
        long currentTime = timeUtils.getCurrentTime();
        // Example with MIN5 (300,000 ms) and stored time T: lock() runs only when T <= now < T +
        // 300,000. At exactly T + 300,000 the flag keeps its previous value. IMMEDIATELY, a clock
        // earlier than T, or a time past the window clears it. The default -99 for a never-saved
        // time lies far in the past, so the flag is cleared.
        if(timeout != PinExpiredTimeout.IMMEDIATELY && currentTime >= lastEnteredTime && currentTime <= lastEnteredTime + timeout.getTimeout()) {
            if(currentTime < lastEnteredTime + timeout.getTimeout()){
                lock();
            }
        } else {
            locked = false;
        }
    }

    public boolean isLocked(){
        return locked;
    }

    public void lock() {
        locked = true;
        startLockTimer();
    }

    private void startLockTimer() {
        // Any previous check or expiry timer is stopped first, so at most one of them is active.
        cancelTimers();
        lockCheckTimer = new Timer();
        lockCheckTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                saveLastEnteredTime(context, timeUtils.getCurrentTime());
            }
        }, 0, 30 * DateUtils.SECOND_IN_MILLIS);
    }

    public void startExpiryTimer() {
        cancelTimers();
        // Both timers are already cancelled at this point, so an unlocked service ends up with no
        // timer running.
        if(!isLocked()){
            return;
        }
        saveLastEnteredTime(context, timeUtils.getCurrentTime());
        lockExpiryTimer = new Timer();
        lockExpiryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                locked = false;
            }
        }, getPinExpiredTimeout(context).getTimeout());
    }

    private void cancelTimers() {
        if(lockCheckTimer != null) {
            lockCheckTimer.cancel();
            lockCheckTimer = null;
        }

        if(lockExpiryTimer != null) {
            lockExpiryTimer.cancel();
            lockExpiryTimer = null;
        }
    }

    public static PinExpiredTimeout getPinExpiredTimeout(Context context){
        // A missing value defaults to MIN1. Otherwise the stored string must equal a constant name
        // exactly, or valueOf throws IllegalArgumentException.
        String timeout = CommonDataManager.from(context).getPinStorage().getPinTimeout();
        if (timeout == null) {
            return PinExpiredTimeout.MIN1;
        }
        return PinExpiredTimeout.valueOf(timeout);
    }

    public static long getLastEnteredTime(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong(LAST_PIN_ENTERED_TIME, -99);
    }

    public static void saveLastEnteredTime(Context context, long time) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(LAST_PIN_ENTERED_TIME, time);
        editor.apply();
    }

    public enum PinExpiredTimeout {
        IMMEDIATELY(R.string.lock_immediately, 0),
        MIN1(R.string.lock_1min, DateUtils.MINUTE_IN_MILLIS),
        MIN5(R.string.lock_5min, 5 * DateUtils.MINUTE_IN_MILLIS),
        MIN15(R.string.lock_15min, 15 * DateUtils.MINUTE_IN_MILLIS),
        MIN30(R.string.lock_30min, 30 * DateUtils.MINUTE_IN_MILLIS);

        private final int mStringId;
        private final long mTimeout;

        PinExpiredTimeout(int stringId, long timeout) {
            mStringId = stringId;
            mTimeout = timeout;
        }

        public String getSummary(Context context) {
            // Inserts the lower-cased timeout label into the shared summary string.
            return context.getString(R.string.pin_lock_timeout_summary, context.getString(mStringId).toLowerCase());
        }

        public long getTimeout(){
            return mTimeout;
        }
    }

    public class PinLifecycleListener implements BackgroundForegroundListener {
        @Override
        public void onForeground(Activity activity) {
            checkLockState();
        }

        @Override
        public void onBackground(Activity activity) {
            startExpiryTimer();
        }
    }

}
