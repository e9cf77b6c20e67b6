package ru.pelraro;

import ru.pelraro.util.AppInstallChecker;

/**
 * Registers the {@link AppInstallChecker} that tells which other apps (e.g. the one an ad leads
 * to) are installed.
 */
class BridgeSetup extends ServiceSetup<AppInstallChecker> {

    BridgeSetup() {
        super(AppInstallChecker.class);
    }

    @Override
    public AppInstallChecker create(MailApplication application) {
        return new AppInstallChecker(application);
    }
}
