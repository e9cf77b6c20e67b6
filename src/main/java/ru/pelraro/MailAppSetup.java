package ru.pelraro;

import com.my.mail.R;

import ru.pelraro.mailapp.AppBindings;

/**
 * Binds the app's {@link AppBindings}: the cookie domain is the mail web domain of this build
 * ({@code R.string.main_domain}).
 */
class MailAppSetup implements MailApplication.SetUpStep {

    @Override
    public void setUp(MailApplication application) {
        final String cookieDomain = application.getString(R.string.main_domain);
        AppBindings.settings = new AppBindings.Settings() {
            @Override
            public String getCookieDomain() {
                return cookieDomain;
            }
        };
    }
}
