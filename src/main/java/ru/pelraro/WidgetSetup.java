package ru.pelraro;

import android.preference.PreferenceManager;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;
import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.ctrl.AppWidgetHelper;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.PushSettingsActivity;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.impl.ResourceObserver;

/**
 * Shows the accounts' unread count on the home screen widgets from the start, before the first
 * configuration update or sync refreshes it. Runs once every step has run, since the count comes
 * from the data manager. New and read mail change the folders' unread counters: the widgets, and
 * the launcher's badge while the notification settings show it, follow them.
 */
class WidgetSetup extends LifecycleSetup {

    @Override
    public void postSetUp(final MailApplication application) {
        AppWidgetHelper.setWidgetCounter(application, application.getDataManager().getAccountsUnreadCount());
        application.getDataManager().registerObserver(new ResourceObserver(
                "vnd.android.cursor.dir/vnd." + MailContentProvider.AUTHORITY + "." + MailBoxFolder.TABLE_NAME) {
            @Override
            public void onChanged() {
                int count = application.getDataManager().getAccountsUnreadCount();
                AppWidgetHelper.setWidgetCounter(application, count);
                if (ConfigurationRepository.from(application).getConfiguration().isCounterBadgeEnabled()
                        && !BaseSettingsActivity.isMuteAll(application)
                        && PreferenceManager.getDefaultSharedPreferences(application).getBoolean("enable_counter_on_app_icon", true)
                        && PushSettingsActivity.isBadgeSupported(application)) {
                    try {
                        ShortcutBadger.a(application, count);
                    } catch (ShortcutBadgeException e) {
                        // the launcher shows no badge
                    }
                }
            }
        });
    }
}
