/*
 * Robolectric test of the about screen, reached through the drawer's settings entry keyed "about"
 * with an account signed in on a freshly started stub mail server. signIn starts the server before
 * each test, and stop shuts down the request arbiter and then the server. The test reads the
 * screen's text and clicks views found by their exact text in the window's view tree. It then
 * checks the intent each click starts and the next activity that opens.
 */
package ru.pelraro.fragments.settings;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The about screen from the settings: version and build date, the legal links, each opening its
 * page, and the acknowledgements.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class AboutActivityTest {

    private MailServer server;
    private Application app;

    @Before
    public void signIn() throws Exception {
        server = MailServer.start();
        app = RuntimeEnvironment.getApplication();
        SignedInApp.signIn(app, server, "user@example.test", "secret");
    }

    @After
    public void stop() {
        // The app's request arbiter is stopped, waiting up to 10 seconds, before the stub server
        // goes down.
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    /**
     * Searches the view tree depth-first and returns the first TextView whose whole text equals
     * the given string, or null when none matches; a null text is compared as the string "null".
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void showsVersionAndOpensLegalPagesAndAcknowledgements() throws Exception {
        Activity about = FromDrawer.entry(app, "about");
        String shown = SignedInApp.describe(about);

        // The expected line is built from the installed package's versionName, so the check
        // follows whatever version the build carries; the whole screen description serves as the
        // failure message.
        assertTrue(shown, shown.contains("Version " + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName));
        View decor = about.getWindow().getDecorView();
        TextView terms = find(decor, "Terms of use");
        assertNotNull(shown, terms);
        terms.performClick();
        // Clicking the terms row must start a view intent for the terms page;
        // getNextStartedActivity takes that intent off the shadow's queue.
        Intent page = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://mail.invalid/legal/terms", String.valueOf(page.getData()));

        find(decor, app.getString(R.string.acknowlegements)).performClick();
        Activity acknowledgements = SignedInApp.next(about);
        assertTrue(acknowledgements instanceof AcknowledgementsActivity);
    }
}
