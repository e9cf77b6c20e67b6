package ru.pelraro;

import ru.pelraro.util.push.NotificationHandler;

/**
 * Registers the {@link NotificationHandler} that shows and clears the new-mail notifications.
 */
class ShowNotificationSetup extends LazyServiceSetup<NotificationHandler> {

    ShowNotificationSetup() {
        super(NotificationHandler.class);
    }

    @Override
    public NotificationHandler create(MailApplication application) {
        return new NotificationHandler(application);
    }
}
