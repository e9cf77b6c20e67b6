package com.my.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.stub.server.MailServer;
import ru.pelraro.ui.ReadThreadMailsActivity;
import ru.pelraro.ui.SlideStackActivity;

/**
 * Reading from the app's start: signed in, the user taps a message in the inbox list and reads
 * it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class ReadFromStartTest {

    private MailServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = MailServer.start();
        app = RuntimeEnvironment.getApplication();
        server.pointApp(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aMessageTappedInTheInboxOpensWithItsBody() throws Exception {
        server.addAccount("user@example.test", "secret");
        server.addMessage("user@example.test", MailBoxFolder.FOLDER_ID_INBOX, "friend@example.test", "Lunch on Friday",
                "See you at noon by the river");

        Activity list = Launch.signIn(Launch.start(app), "user@example.test", "secret");
        for (long end = System.currentTimeMillis() + 10000; list.getClass() != SlideStackActivity.class
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            list = Launch.follow(app, list);
        }
        TextView row = await(list, "Lunch on Friday");
        assertTrue(Launch.describe(list), row != null);

        View clickable = row;
        while (!clickable.hasOnClickListeners() && clickable.getParent() instanceof View) {
            clickable = (View) clickable.getParent();
        }
        clickable.performClick();
        Activity read = Launch.follow(app, list);
        assertEquals(Launch.describe(read), ReadThreadMailsActivity.class, read.getClass());
        assertTrue(Launch.describe(read), await(read, "See you at noon by the river") != null);
    }

    /** The shown text view with the text, once the screen shows it (some seconds at most). */
    private static TextView await(Activity activity, String text) throws InterruptedException {
        TextView found = find(activity.getWindow().getDecorView(), text);
        for (long end = System.currentTimeMillis() + 10000; found == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            found = find(activity.getWindow().getDecorView(), text);
        }
        return found;
    }

    private static TextView find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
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
}
