package ru.pelraro;

import ru.pelraro.util.push.LocalPushPollingStrategy;

/**
 * Registers the {@link LocalPushPollingStrategy} that picks the folders polled for new mail when
 * no push arrives.
 */
class LocalPushPollingSetup extends ServiceSetup<LocalPushPollingStrategy> {

    LocalPushPollingSetup() {
        super(LocalPushPollingStrategy.class);
    }

    @Override
    public LocalPushPollingStrategy create(MailApplication application) {
        return new LocalPushPollingStrategy(application);
    }
}
