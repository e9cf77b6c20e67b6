package ru.pelraro;

import com.my.mail.R;

/**
 * Gives the application context the default mail theme, the one {@code BaseMailActivity} builds
 * its resources on when an activity sets no theme of its own, so views inflated from the
 * application context are styled as the screens are.
 */
class ThemeSetup implements MailApplication.SetUpStep {

    @Override
    public void setUp(MailApplication application) {
        application.setTheme(R.style.Mail_Theme);
    }
}
