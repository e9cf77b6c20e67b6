package ru.pelraro;

import ru.pelraro.util.push.NotificationChannelsCompat;

/**
 * Registers the {@link NotificationChannelsCompat} that creates the app's notification channels.
 */
class NotificationSetup extends ServiceSetup<NotificationChannelsCompat> {

    NotificationSetup() {
        super(NotificationChannelsCompat.class);
    }

    @Override
    public NotificationChannelsCompat create(MailApplication application) {
        return new NotificationChannelsCompat(application);
    }
}
