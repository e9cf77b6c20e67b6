package ru.pelraro.fragments.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.my.mail.Launch;
import com.my.mail.R;
import com.my.mail.SignedInApp;

import ru.pelraro.ui.SlideStackActivity;

/**
 * The settings as a signed-in user reaches them: the app started from its launcher lands on the
 * mail list, whose folder drawer's settings button opens the settings screen.
 */
public final class FromDrawer {

    private FromDrawer() {
    }

    /** Starts the app from its launcher, opens the drawer and taps its settings button. */
    public static SettingsActivity settings(Application app) throws Exception {
        Activity list = Launch.awaitLanding(Launch.start(app), SlideStackActivity.class);
        if (!(list instanceof SlideStackActivity)) {
            throw new AssertionError("not on the mail list:\n" + Launch.describe(list));
        }
        ((DrawerLayout) list.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewById(R.id.open_settings_screen_btn).performClick();
        Activity settings = SignedInApp.next(list);
        if (!(settings instanceof SettingsActivity)) {
            throw new AssertionError("the drawer's settings button opened " + settings);
        }
        return (SettingsActivity) settings;
    }

    /** The screen that the settings entry of the key opens, reached from the drawer's settings. */
    public static Activity entry(Application app, String key) throws Exception {
        SettingsActivity settings = settings(app);
        SignedInApp.tapPreference(settings, key);
        return SignedInApp.next(settings);
    }
}
