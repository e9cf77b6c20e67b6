package com.my.mail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.accounts.Account;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.pelraro.auth.AccountStore;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.CookieFormatter;
import ru.pelraro.mailapp.AddAccountRequest;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.stub.server.MailServer;
import ru.pelraro.stub.server.Mailbox;
import ru.pelraro.ui.SlideStackActivity;

/**
 * The app started from its manifest and signed in, as a user does, with an account that the
 * stand-in server holds; the tests of the mail list drive it from the screen it lands on. The
 * sign-in and the loads go to the server in the background, so the waits poll the main looper.
 */
public class SignedInApp {

    public static final String LOGIN = "user@example.test";
    public static final String PASSWORD = "secret";
    private static final long WAIT_MILLIS = 10000;

    public final MailServer server;
    public final Application app;

    private SignedInApp(MailServer server) {
        this.server = server;
        this.app = RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in server with the account and points the app at it. */
    public static SignedInApp serve() throws Exception {
        SignedInApp signedIn = new SignedInApp(MailServer.start());
        signedIn.server.pointApp(signedIn.app);
        signedIn.server.addAccount(LOGIN, PASSWORD);
        return signedIn;
    }

    public void stop() {
        server.stop();
    }

    /** Starts the app, signs in on its login screen and waits until it lands on the mail list. */
    public SlideStackActivity signIn() throws Exception {
        Activity activity = Launch.signIn(Launch.start(app), LOGIN, PASSWORD);
        for (long end = System.currentTimeMillis() + WAIT_MILLIS;
             !(activity instanceof SlideStackActivity) && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            activity = Launch.follow(app, activity);
        }
        if (!(activity instanceof SlideStackActivity)) {
            throw new AssertionError("not on the mail list:\n" + Launch.describe(activity));
        }
        return (SlideStackActivity) activity;
    }

    /**
     * The app started from its manifest, with the account signed in as the login screen stores it
     * (the system account with its kind, transport and tokens, made the current one), opened on
     * the mail list as the start screen opens it for a signed-in account.
     */
    public SlideStackActivity open() throws Exception {
        Launch.start(app);
        Mailbox.Account served = server.mailbox().account(LOGIN);
        AccountStore store = Authenticator.getAccountStore(app);
        Account account = new Account(LOGIN, Authenticator.ACCOUNT_TYPE);
        new AddAccountRequest(store, account, PASSWORD)
                .putUserData("type", Authenticator.Type.DEFAULT.toString())
                .putUserData("transport_type", "HTTP")
                .execute();
        store.setAuthToken(account, AccountStore.DEFAULT_TOKEN_TYPE, served.mpopToken());
        store.setAuthToken(account, "ru.pelraro.mpop.token", served.mpopToken());
        store.setAuthToken(account, CookieFormatter.format("ru.pelraro.mailapp", "ru.pelraro.oauth2.access"), served.accessToken());
        store.setAuthToken(account, "ru.pelraro.oauth2.refresh", served.refreshToken());
        CommonDataManager.from(app).onAccountSignedIn(account);
        shadowOf(Looper.getMainLooper()).idle();
        Intent main = new Intent(app, SlideStackActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return Robolectric.buildActivity(SlideStackActivity.class, main).setup().get();
    }

    /**
     * Runs the main looper, its clock going on as the background work goes on, until the
     * condition holds or some seconds have passed.
     */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        for (long end = System.currentTimeMillis() + WAIT_MILLIS; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return true;
    }

    /**
     * As {@link #await(BooleanSupplier)}, drawing the activity's window at each step as the screen
     * does on each frame, so that what moves on the screen (a drawer, a list scrolling) settles.
     */
    public static boolean await(Activity activity, BooleanSupplier condition) throws InterruptedException {
        return await(() -> {
            drawFrame(activity);
            return condition.getAsBoolean();
        });
    }

    /** Waits until the activity shows the text; what it shows then. */
    public static String awaitShown(Activity activity, String text) throws InterruptedException {
        await(activity, () -> shown(activity).contains(text));
        return describe(activity);
    }

    /** Waits until the activity no longer shows the text; what it shows then. */
    public static String awaitGone(Activity activity, String text) throws InterruptedException {
        await(activity, () -> !shown(activity).contains(text));
        return describe(activity);
    }

    private static void drawFrame(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        bitmap.recycle();
    }

    public static String describe(Activity activity) {
        return Launch.describe(activity);
    }

    /** The texts shown, in screen order. */
    public static List<String> shown(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (TextView view : textViews(activity.getWindow().getDecorView())) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    /** The shown view with exactly this text, or null. */
    public static TextView find(Activity activity, String text) {
        for (TextView view : textViews(activity.getWindow().getDecorView())) {
            if (view.getText().toString().equals(text)) {
                return view;
            }
        }
        return null;
    }

    /**
     * Taps the text as a finger on it would: its nearest clickable ancestor (itself included)
     * clicks, or the row of a list that it is in.
     */
    public static void tap(Activity activity, String text) {
        View view = find(activity, text);
        if (view == null) {
            throw new AssertionError("no " + text + " on\n" + describe(activity));
        }
        while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (!view.isClickable() && view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses the text's nearest long-clickable ancestor. */
    public static void longPress(Activity activity, String text) {
        View view = find(activity, text);
        if (view == null) {
            throw new AssertionError("no " + text + " on\n" + describe(activity));
        }
        while (!view.isLongClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<TextView> textViews(View root) {
        List<TextView> found = new ArrayList<>();
        collect(root, found);
        return found;
    }

    private static void collect(View view, List<TextView> found) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                found.add((TextView) view);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), found);
            }
        }
    }
}
