package ru.pelraro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.my.mail.Launch;
import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.SignedInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import ru.pelraro.stub.server.Mailbox;

/**
 * A conversation of one message is read at once, with no thread screen in between (a class
 * of its own: the app's caches outlive a test in the same process).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class, qualifiers = "h960dp")
public class SingleMessageThreadFromStartTest {

    private SignedInApp app;

    @Before
    public void setUp() throws Exception {
        app = SignedInApp.serve();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** A conversation of one message is read at once: no thread screen in between. */
    @Test
    public void aSingleMessageOpensOnTheReadScreen() throws Exception {
        app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "friend@example.test", "Alone", "Just this one");

        SlideStackActivity list = app.open();
        SignedInApp.awaitShown(list, "Alone");
        SignedInApp.tap(list, "Alone");
        Activity next = Launch.follow(app.app, list);

        assertEquals(Launch.describe(next), ReadThreadMailsActivity.class, next.getClass());
    }
}
