/*
 * Walks from the main settings screen through the notifications and filtration screens to the
 * social networks group, and checks what that screen shows. Each step goes through follow, which
 * takes the next screen either from the intent a preference carries or from the activity its tap
 * starts. The group entry's summary is checked on the filtration screen before the group screen
 * itself is opened.
 */
package ru.pelraro.fragments.settings;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.R;
import com.my.mail.SignedInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.stub.server.MailServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screen of a group of the notification filters, reached from settings, notifications,
 * "notify about", social networks: it opens with the group's title and its switch on (all
 * groups notify until the user turns one off).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class SocialPushFilterActivityTest {

    private MailServer server;
    private Application app;

    @Before
    public void signIn() throws Exception {
        server = MailServer.start();
        app = RuntimeEnvironment.getApplication();
        SignedInApp.signIn(app, server, SignedInApp.LOGIN, SignedInApp.PASSWORD);
    }

    @After
    public void stop() {
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    /** Opens the screen the preference with the key leads to. */
    private Activity follow(PreferenceActivity screen, String key) throws Exception {
        Preference preference = screen.findPreference(key);
        Intent intent = preference.getIntent();
        // A preference without an intent starts its screen on tap; the started intent is taken
        // from the application's shadow.
        if (intent == null) {
            SignedInApp.tapPreference(screen, key);
            intent = shadowOf(app).getNextStartedActivity();
        }
        // The intent's component name is loaded as a class and must be an Activity subclass,
        // otherwise asSubclass throws ClassCastException.
        return SignedInApp.open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    @Test
    public void theSocialNetworksGroupOpensFromSettingsWithItsSwitchOn() throws Exception {
        SettingsActivity settings = FromDrawer.settings(app);
        PreferenceActivity push = (PreferenceActivity) follow(settings, "push");
        PreferenceActivity groups = (PreferenceActivity) follow(push, "push_filtration_screen");
        // The summary is read from the entry before its screen opens: the group is already on.
        assertEquals(app.getString(R.string.settings_push_on), String.valueOf(groups.findPreference("push_filter_social").getSummary()));

        Activity socials = follow(groups, "push_filter_social");

        assertTrue(socials instanceof SocialPushFilterActivity);
        assertEquals(app.getString(R.string.push_filter_group_socials), String.valueOf(socials.getActionBar().getTitle()));
        // The switch's on label must appear among what the screen shows.
        assertTrue(SignedInApp.describe(socials).contains(socials.getString(R.string.switch_compat_label_on)));
    }
}
