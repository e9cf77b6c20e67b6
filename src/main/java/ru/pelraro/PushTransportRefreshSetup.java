package ru.pelraro;

/**
 * Brings the push transport up to date once its updater is registered.
 */
class PushTransportRefreshSetup implements MailApplication.SetUpStep {

    @Override
    public void setUp(MailApplication application) {
        application.updatePushTransport();
    }
}
