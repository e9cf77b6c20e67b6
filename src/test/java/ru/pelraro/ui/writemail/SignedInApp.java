package ru.pelraro.ui.writemail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.my.mail.Launch;

import ru.pelraro.mailapp.MailLoginActivity;
import ru.pelraro.ui.SlideStackActivity;

/**
 * The app started from its launcher and signed in on its login screen with an account of the
 * stand-in server, landed on the mail list; and the compose screen opened from there.
 */
public final class SignedInApp {

    private SignedInApp() {
    }

    /** Starts the app, signs in with the account and returns the mail list it lands on. */
    public static Activity signIn(Application app, String login, String password) throws Exception {
        Activity landed = Launch.land(app, Launch.start(app), MailLoginActivity.class);
        landed = Launch.land(app, Launch.signIn(landed, login, password), SlideStackActivity.class);
        if (!(landed instanceof SlideStackActivity)) {
            throw new AssertionError("signed in, the app is not on the mail list:\n" + Launch.describe(landed));
        }
        return landed;
    }

    /** The compose screen as the app opens it for a new mail, from the given screen. */
    public static Intent newMail(Activity from) {
        return WriteActivity.createIntent(from, WriteActivity.class);
    }

    /**
     * The intent the app starts the given service with (the app's database work runs on its own
     * threads, so this waits up to five seconds), or null.
     */
    public static Intent awaitStartedService(Application app, Class<?> service) throws InterruptedException {
        return awaitStartedService(app, service, 100);
    }

    /** As above, waiting up to the given number of 50 ms steps. */
    public static Intent awaitStartedService(Application app, Class<?> service, int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (intent.getComponent() != null && service.getName().equals(intent.getComponent().getClassName())) {
                    return intent;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** The texts the activity's window shows. */
    public static String shownTexts(android.app.Activity activity) {
        StringBuilder out = new StringBuilder();
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(android.view.View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof android.widget.TextView) {
            out.append(((android.widget.TextView) view).getText()).append('\n');
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
