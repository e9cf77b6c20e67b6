package ru.pelraro;

import ru.pelraro.mailbox.content.update.service.ShrinkAlarmReceiver;

/**
 * Sets the repeating alarm that shrinks the database at night (see
 * {@link MailApplication#enableShrinkScheduler()}).
 */
class ShrinkAlarmSetup implements MailApplication.SetUpStep {

    @Override
    public void setUp(MailApplication application) {
        application.setShrinkAlarmReceiver(new ShrinkAlarmReceiver());
        application.enableShrinkScheduler();
    }
}
