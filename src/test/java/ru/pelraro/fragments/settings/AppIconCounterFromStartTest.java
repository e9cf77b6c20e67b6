/*
 * Robolectric test with lazy application loading. The server is started in the constructor and
 * given an account with one unread inbox letter and counter_badge_enabled set before the app is
 * built. A resolve info makes the badge broadcast resolvable, then the app is started and signed
 * in through its launcher and login screens, and the unread count is awaited. The notification
 * settings screen is built next, and driving its checkbox listener off and then on must broadcast
 * counts 0 and then 1.
 */
package ru.pelraro.fragments.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.preference.CheckBoxPreference;

import com.my.mail.Launch;
import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.SignedInApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

import ru.pelraro.mailapp.MailLoginActivity;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.stub.server.MailServer;
import ru.pelraro.stub.server.Mailbox;
import ru.pelraro.ui.SlideStackActivity;

/**
 * With the counter on the app icon enabled by the server's configuration and a launcher
 * that shows badges, the notification settings' checkbox sets the icon's count to the unread
 * mail, or clears it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppIconCounterFromStartTest {

    private final MailServer server;

    public AppIconCounterFromStartTest() throws Exception {
        // JUnit builds a new instance for each test, so every test gets its own server.
        server = MailServer.start();
    }

    @After
    public void tearDown() {
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(org.robolectric.RuntimeEnvironment.getApplication()).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    @Test
    public void theCheckboxSetsTheIconsCountToTheUnreadMail() throws Exception {
        server.addAccount(SignedInApp.LOGIN, SignedInApp.PASSWORD);
        server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "ann@example.test", "Unread", "Hi");
        server.setConfigValue("counter_badge_enabled", true);
        // the home app takes the badge broadcast
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "org.example.launcher";
        launcher.activityInfo.name = "org.example.launcher.BadgeReceiver";
        Application app = Launch.application(server);
        // Registered after the application exists but before sign-in, so the app runs with a
        // launcher that takes the badge broadcast.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
        Launch.awaitLanding(Launch.signIn(Launch.awaitLanding(Launch.start(app), MailLoginActivity.class),
                SignedInApp.LOGIN, SignedInApp.PASSWORD), SlideStackActivity.class);
        // Awaited so that the count to broadcast is the single letter's 1.
        assertTrue(SignedInApp.await(() -> CommonDataManager.from(app).getAccountsUnreadCount() == 1));

        PushSettingsActivity screen = Robolectric.buildActivity(PushSettingsActivity.class).setup().get();
        CheckBoxPreference counter = (CheckBoxPreference) screen.findPreference("enable_counter_on_app_icon");
        assertNotNull("offered when the launcher shows badges", counter);
        // The change listener is called directly rather than clicking the checkbox; off and then
        // on yields two broadcasts, which are the last two in the list.
        counter.getOnPreferenceChangeListener().onPreferenceChange(counter, false);
        counter.getOnPreferenceChangeListener().onPreferenceChange(counter, true);

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Read from the end of the list with -1 as the default, so a missing extra fails: turning
        // off sends 0, and turning on sends the unread count 1 with the app's own package name.
        assertEquals(0, sent.get(sent.size() - 2).getIntExtra("badge_count", -1));
        assertEquals(1, sent.get(sent.size() - 1).getIntExtra("badge_count", -1));
        assertEquals(app.getPackageName(), sent.get(sent.size() - 1).getStringExtra("badge_count_package_name"));
    }
}
