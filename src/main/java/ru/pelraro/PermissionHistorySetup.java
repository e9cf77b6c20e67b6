package ru.pelraro;

import ru.pelraro.mailbox.content.PermissionAccess;

/**
 * Gives the application the history of the runtime permissions it has asked for.
 */
class PermissionHistorySetup implements MailApplication.SetUpStep {

    @Override
    public void setUp(MailApplication application) {
        application.setPermissionAccessHistory(new PermissionAccess.History(application));
    }
}
