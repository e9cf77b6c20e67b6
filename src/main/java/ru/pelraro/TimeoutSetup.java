package ru.pelraro;

import ru.pelraro.util.TimerScheduler;

/**
 * Registers the {@link TimerScheduler} that runs timed-out work (banner refreshes, settings
 * retries) on the main thread.
 */
class TimeoutSetup extends ServiceSetup<TimerScheduler> {

    TimeoutSetup() {
        super(TimerScheduler.class);
    }

    @Override
    public TimerScheduler create(MailApplication application) {
        return new TimerScheduler();
    }
}
