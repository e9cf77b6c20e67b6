package ru.pelraro;

import ru.pelraro.auth.AccountStore;

/**
 * Gives the application its {@link AccountStore}, the app's view of the system AccountManager.
 */
class AccountSetup implements MailApplication.SetUpStep {

    @Override
    public void setUp(MailApplication application) {
        application.setAccountManagerWrapper(new AccountStore(application));
    }
}
