package ru.pelraro.util.push;

import ru.pelraro.MailApplication;

/**
 * Keeps the mail server's push subscriptions in step with the push token: when the token
 * changed, the push settings of every account are sent again (with the new token).
 */
public class PushUpdater {

    private final MailApplication mApplication;

    public PushUpdater(MailApplication application) {
        mApplication = application;
    }

    public void update() {
        if (mApplication.getPushTransport().refreshToken()) {
            SettingsUtil.sendSettingsAllAccounts(mApplication);
        }
    }
}
