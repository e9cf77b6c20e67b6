package com.my.mail;

import android.app.Activity;
import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import ru.pelraro.mailapp.MailLoginActivity;
import ru.pelraro.stub.server.MailServer;
import ru.pelraro.ui.SlideStackActivity;

/**
 * The app started from its manifest and signed in on its login screen with an account of the
 * stand-in server, as a user does: the tests of the jobs that need a signed-in account start here
 * (with {@code @Config(shadows = PlatformAccountManagerShadow.class)}).
 */
public final class SignedInApp {

    private SignedInApp() {
    }

    /**
     * Starts the server with the account, points the app at it, starts the app and signs in; the
     * mail list the app lands on.
     */
    public static Activity start(MailServer server, String login, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server.pointApp(app);
        if (server.mailbox().account(login) == null) {
            server.addAccount(login, password);
        }
        Activity activity = Launch.start(app);
        for (long end = System.currentTimeMillis() + 10000;
             activity.getClass() != MailLoginActivity.class && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            activity = Launch.follow(app, activity);
        }
        activity = Launch.signIn(activity, login, password);
        for (long end = System.currentTimeMillis() + 10000;
             activity.getClass() != SlideStackActivity.class && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            activity = Launch.follow(app, activity);
        }
        if (activity.getClass() != SlideStackActivity.class) {
            throw new AssertionError("sign-in did not land on the mail list: " + Launch.describe(activity));
        }
        return activity;
    }

    /** Waits (some seconds at most) until the screen shows the text; whether it does. */
    public static boolean awaitShown(Activity activity, String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            if (Launch.describe(activity).contains(text)) {
                return true;
            }
        }
        return false;
    }
}
