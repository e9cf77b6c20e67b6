package ru.pelraro;

import ru.pelraro.util.push.PushUpdater;

/**
 * Registers the {@link PushUpdater} that keeps the push subscription in step with the accounts
 * (see {@link MailApplication#updatePushTransport()}).
 */
class PushUpdaterSetup extends ServiceSetup<PushUpdater> {

    PushUpdaterSetup() {
        super(PushUpdater.class);
    }

    @Override
    public PushUpdater create(MailApplication application) {
        return new PushUpdater(application);
    }
}
