package ru.pelraro;

import ru.pelraro.mailbox.content.impl.AppSettingsSync;

/**
 * Registers the {@link AppSettingsSync} that keeps the app's settings in step with the server.
 */
class AppSettingsSyncSetup extends LazyServiceSetup<AppSettingsSync> {

    AppSettingsSyncSetup() {
        super(AppSettingsSync.class);
    }

    @Override
    public AppSettingsSync create(MailApplication application) {
        return new AppSettingsSync(application);
    }
}
