package ru.pelraro.utils.lifecycle;

/**
 * The application's activity callbacks as the application and its services register for them.
 */
public interface LifecycleCallbacks {

    interface BackgroundForegroundListener extends LifecycleHandler.BackgroundForegroundListener {
    }

    void registerListener(LifecycleHandler.BackgroundForegroundListener listener);

    void unregisterListener(LifecycleHandler.BackgroundForegroundListener listener);
}
