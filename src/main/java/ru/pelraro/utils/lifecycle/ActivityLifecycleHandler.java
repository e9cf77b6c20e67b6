/*
 * Keeps weak references to started and resumed activities in two lists guarded by this object's
 * lock, plus the last resumed one as the top. Start and stop update the started list and, outside
 * the lock, notify listeners when that list goes from empty to one entry or back to empty. Resume
 * and pause maintain the resumed list and the top. The query methods take the same lock.
 */
package ru.pelraro.utils.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

/**
 * Follows the application's activities: which are started and resumed and which resumed last
 * (the one on top), and tells the {@link LifecycleHandler.BackgroundForegroundListener}s when the
 * application comes to the foreground or goes to the background. It is registered with the
 * application as its activity lifecycle callbacks.
 */
public class ActivityLifecycleHandler implements Application.ActivityLifecycleCallbacks, LifecycleHandler,
        LifecycleCallbacks {

    /**
     * Works with the activity on top, null when no activity is resumed.
     */
    public interface ActivityCallback<T> {

        /**
         * The reference passed may be null, and its activity may already have been collected.
         */
        T checkActivity(@Nullable WeakReference<Activity> activity);
    }

    /**
     * Copy-on-write, so listeners can be added or removed while a notification loop iterates over
     * the list outside the lock.
     */
    private final List<LifecycleHandler.BackgroundForegroundListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Weak references let a tracked activity still be garbage collected; lookups compare the
     * referent by identity.
     */
    private final List<WeakReference<Activity>> mStarted = new ArrayList<>();
    private final List<WeakReference<Activity>> mResumed = new ArrayList<>();
    /**
     * The same reference object that onActivityResumed adds to mResumed; it is null after the top
     * activity pauses.
     */
    @Nullable
    private WeakReference<Activity> mTop;

    @Override
    public void addListener(LifecycleHandler.BackgroundForegroundListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(LifecycleHandler.BackgroundForegroundListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void registerListener(LifecycleHandler.BackgroundForegroundListener listener) {
        addListener(listener);
    }

    @Override
    public void unregisterListener(LifecycleHandler.BackgroundForegroundListener listener) {
        removeListener(listener);
    }

    /**
     * Whether the activity is the one resumed last and still resumed.
     */
    public synchronized boolean isOnTop(Activity activity) {
        return mTop != null && mTop.get() == activity;
    }

    public synchronized boolean isResumed(Activity activity) {
        return indexOf(mResumed, activity) >= 0;
    }

    /**
     * Whether the activity is started, that is visible.
     */
    public synchronized boolean isActivityInForeground(Activity activity) {
        return indexOf(mStarted, activity) >= 0;
    }

    /**
     * Reads mTop under the lock but runs the callback outside it, so the callback must cope with
     * the top changing, or its activity being collected, in the meantime.
     */
    public <T> T applyToActivity(ActivityCallback<T> callback) {
        WeakReference<Activity> top;
        synchronized (this) {
            top = mTop;
        }
        return callback.checkActivity(top);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        boolean first;
        synchronized (this) {
            // Checked before adding: with A started and then B, only A's start finds the list
            // empty and triggers onForeground.
            first = mStarted.isEmpty();
            mStarted.add(new WeakReference<>(activity));
        }
        // Listeners run after the lock is released, so no listener runs while the lock is held.
        if (first) {
            for (LifecycleHandler.BackgroundForegroundListener listener : mListeners) {
                listener.onForeground(activity);
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        synchronized (this) {
            mTop = new WeakReference<>(activity);
            mResumed.add(mTop);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        synchronized (this) {
            remove(mResumed, activity);
            // isOnTop re-enters the same lock; pausing an activity other than the top leaves mTop
            // unchanged.
            if (isOnTop(activity)) {
                mTop = null;
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        boolean last;
        synchronized (this) {
            // The activity must have been found, so a stop for an untracked activity never fires
            // onBackground. With A and B started, stopping A leaves B, and only B's stop fires it.
            last = remove(mStarted, activity) && mStarted.isEmpty();
        }
        if (last) {
            for (LifecycleHandler.BackgroundForegroundListener listener : mListeners) {
                listener.onBackground(activity);
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Linear scan comparing referents by identity, returning the first match or -1.
     */
    private static int indexOf(List<WeakReference<Activity>> activities, Activity activity) {
        for (int i = 0; i < activities.size(); i++) {
            if (activities.get(i).get() == activity) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes only the first matching entry and reports whether one was found.
     */
    private static boolean remove(List<WeakReference<Activity>> activities, Activity activity) {
        int index = indexOf(activities, activity);
        if (index >= 0) {
            activities.remove(index);
        }
        return index >= 0;
    }
}
