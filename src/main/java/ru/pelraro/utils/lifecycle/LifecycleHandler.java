package ru.pelraro.utils.lifecycle;

import android.app.Activity;

/**
 * Tells listeners when the application comes to the foreground (its first activity starts) and
 * goes to the background (its last started activity stops).
 */
public interface LifecycleHandler {

    interface BackgroundForegroundListener {

        void onForeground(Activity activity);

        void onBackground(Activity activity);
    }

    void addListener(BackgroundForegroundListener listener);

    void removeListener(BackgroundForegroundListener listener);
}
