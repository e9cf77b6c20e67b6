package ru.pelraro;

import java.util.Locale;

/**
 * Makes the default {@link Locale} (used for formatting dates, numbers and lower-casing) the locale
 * the application's resources were chosen for, so text formatted in code speaks the language of
 * the text from resources.
 */
class LocaleSetup implements MailApplication.SetUpStep {

    @Override
    public void setUp(MailApplication application) {
        Locale.setDefault(application.getResources().getConfiguration().locale);
    }
}
