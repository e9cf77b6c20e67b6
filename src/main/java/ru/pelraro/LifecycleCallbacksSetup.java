package ru.pelraro;

import ru.pelraro.utils.lifecycle.ActivityLifecycleHandler;

/**
 * Registers the {@link ActivityLifecycleHandler}, which follows the app's activities to tell
 * foreground from background, and hands it the activity callbacks.
 */
class LifecycleCallbacksSetup extends ServiceSetup<ActivityLifecycleHandler> {

    LifecycleCallbacksSetup() {
        super(ActivityLifecycleHandler.class);
    }

    @Override
    public ActivityLifecycleHandler create(MailApplication application) {
        ActivityLifecycleHandler handler = new ActivityLifecycleHandler();
        application.registerActivityLifecycleCallbacks(handler);
        return handler;
    }
}
