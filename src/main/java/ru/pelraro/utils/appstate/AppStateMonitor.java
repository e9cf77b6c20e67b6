package ru.pelraro.utils.appstate;

import android.app.Activity;

import ru.pelraro.utils.lifecycle.LifecycleHandler;

/**
 * Tells the activity that brings the app to the foreground or leaves it for the background about
 * it, when that activity wants to know ({@link AppStateCallbacks}). Listens to the app's
 * lifecycle handler.
 */
public class AppStateMonitor implements LifecycleHandler.BackgroundForegroundListener {

    public interface AppStateCallbacks {

        void onForeground();

        void onBackground();
    }

    @Override
    public void onForeground(Activity activity) {
        if (activity instanceof AppStateCallbacks) {
            ((AppStateCallbacks) activity).onForeground();
        }
    }

    @Override
    public void onBackground(Activity activity) {
        if (activity instanceof AppStateCallbacks) {
            ((AppStateCallbacks) activity).onBackground();
        }
    }
}
