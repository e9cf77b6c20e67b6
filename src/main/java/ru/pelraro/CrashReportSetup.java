package ru.pelraro;

import ru.pelraro.util.analytics.SessionTracker;

/**
 * Lets the session tracker record a crash before the previous handler deals with it. The tracker
 * is located when a crash happens, so it may be registered by a later step.
 */
class CrashReportSetup implements MailApplication.SetUpStep {

    @Override
    public void setUp(final MailApplication application) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (previous == null) {
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                SessionTracker.from(application).wrapUncaughtHandler(previous).uncaughtException(thread, ex);
            }
        });
    }
}
