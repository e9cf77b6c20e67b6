package ru.pelraro.fragments.settings;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;

import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.SignedInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.stub.server.MailServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The threads setting of an account, from the settings: each tap on its switch is saved on the
 * server (as the threads helper of the account), and the switch stops saying it is saving once
 * the server answered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class ThreadPreferenceActivityTest {

    private static final String LOGIN = "user@example.test";
    /** The server's helper that holds the threads setting (HelperType.THREAD_HELPER). */
    private static final String THREADS_HELPER = "63";

    private MailServer server;
    private Application app;

    @Before
    public void signIn() throws Exception {
        server = MailServer.start();
        app = RuntimeEnvironment.getApplication();
        SignedInApp.signIn(app, server, LOGIN, "secret");
    }

    @After
    public void stop() {
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    /** What the last save of the threads helper asked the server for, or null. */
    private String serverState() {
        MailServer.Request save = server.lastRequest("/api/v1/helpers/save");
        return save == null || !THREADS_HELPER.equals(save.param("id")) ? null : save.param("enabled");
    }

    @Test
    public void theThreadsSwitchIsSavedOnTheServer() throws Exception {
        Activity next = FromDrawer.entry(app, "prefs_threads");
        assertTrue(String.valueOf(next), next instanceof ThreadPreferenceActivity);
        ThreadPreferenceActivity threads = (ThreadPreferenceActivity) next;
        String key = ThreadPreferenceActivity.threadsPrefKeyForLogin(LOGIN);
        CheckBoxPreference box = (CheckBoxPreference) threads.findPreference(key);
        boolean before = box.isChecked();

        SignedInApp.tapPreference(threads, key);

        assertTrue(SignedInApp.waitFor(() -> String.valueOf(!before).equals(serverState())));
        // the server answered: the switch no longer says it is saving
        assertTrue(SignedInApp.waitFor(() -> box.getSummary().length() == 0));
    }

    /** The threads setting of the account as the server holds it (its threads helper's state), or null. */
    private String serverHolds() {
        java.util.Map<String, String> helper = server.mailbox().account(LOGIN).helper(THREADS_HELPER);
        return helper == null ? null : helper.get("state");
    }

    private ThreadPreferenceActivity openThreads() throws Exception {
        Activity next = FromDrawer.entry(app, "prefs_threads");
        assertTrue(String.valueOf(next), next instanceof ThreadPreferenceActivity);
        return (ThreadPreferenceActivity) next;
    }

    @Test
    public void threadsTurnedOffAreOffOnTheServerAndOnTheScreenWhenItIsOpenedAgain() throws Exception {
        String key = ThreadPreferenceActivity.threadsPrefKeyForLogin(LOGIN);
        // a new account has threads on, on the server and so in the app once signed in
        assertTrue(SignedInApp.waitFor(() -> ThreadPreferenceActivity.isThreadsEnabledForLogin(app, LOGIN)));
        ThreadPreferenceActivity threads = openThreads();
        CheckBoxPreference box = (CheckBoxPreference) threads.findPreference(key);
        assertTrue(box.isChecked());

        SignedInApp.tapPreference(threads, key);

        assertTrue(SignedInApp.waitFor(() -> "false".equals(serverHolds())));
        assertTrue(SignedInApp.waitFor(() -> !box.isChecked()));
        threads.finish();

        ThreadPreferenceActivity again = openThreads();
        assertFalse(((CheckBoxPreference) again.findPreference(key)).isChecked());
        // and the mail list reads it so
        assertFalse(ThreadPreferenceActivity.isThreadsEnabledForLogin(app, LOGIN));
    }
}
