package ru.pelraro.fragments.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.CheckBoxPreference;

import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.SignedInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The account's settings come from the server when it signs in: threads turned on for the account
 * on the server (from another client) are on in the threads screen and for the mail list after a
 * sign-in from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class ThreadsFromServerTest {

    /** The server's helper that holds the threads setting (HelperType.THREAD_HELPER). */
    private static final String THREADS_HELPER = "63";

    private SignedInApp signedIn;

    @Before
    public void setUp() throws Exception {
        signedIn = SignedInApp.serve();
    }

    @After
    public void tearDown() {
        signedIn.stop();
    }

    @Test
    public void threadsOnOnTheServerAreOnAfterSignIn() throws Exception {
        String login = SignedInApp.LOGIN;
        assertFalse(ThreadPreferenceActivity.isThreadsEnabledForLogin(signedIn.app, login));
        signedIn.server.mailbox().account(login).setHelperState(THREADS_HELPER, true);

        signedIn.signIn();

        assertTrue(SignedInApp.await(() -> ThreadPreferenceActivity.isThreadsEnabledForLogin(signedIn.app, login)));
        ThreadPreferenceActivity threads = SignedInApp.open(ThreadPreferenceActivity.class,
                new Intent(signedIn.app, ThreadPreferenceActivity.class));
        CheckBoxPreference box = (CheckBoxPreference) threads.findPreference(
                ThreadPreferenceActivity.threadsPrefKeyForLogin(login));
        assertTrue(box.isChecked());
    }
}
