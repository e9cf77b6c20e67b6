package ru.pelraro;

import ru.pelraro.ctrl.AppWidgetHelper;

/**
 * Shows the accounts' unread count on the home screen widgets from the start, before the first
 * configuration update or sync refreshes it. Runs once every step has run, since the count comes
 * from the data manager.
 */
class WidgetSetup extends LifecycleSetup {

    @Override
    public void postSetUp(MailApplication application) {
        AppWidgetHelper.setWidgetCounter(application, application.getDataManager().getAccountsUnreadCount());
    }
}
