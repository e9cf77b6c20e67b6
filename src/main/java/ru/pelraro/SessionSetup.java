package ru.pelraro;

import ru.pelraro.util.analytics.SessionTracker;
import ru.pelraro.util.analytics.SessionTrackerImpl;

/**
 * Registers the {@link SessionTracker}; it is built on first use, when the session work at the
 * end of the start-up or a crash asks for it.
 */
class SessionSetup extends LazyServiceSetup<SessionTracker> {

    SessionSetup() {
        super(SessionTracker.class);
    }

    @Override
    public SessionTracker create(MailApplication application) {
        return new SessionTrackerImpl(application);
    }
}
