package com.my.mail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.stub.server.ImapSmtpServer;
import ru.pelraro.stub.server.MailServer;

/**
 * Starts the app outside a test run: {@code mvn -B -q test-compile exec:java}, or
 * {@code -Dexec.args="login@example.test password"} to sign in with an account that the stand-in
 * server then holds.
 * <p>
 * It starts the stand-in servers, points the host settings at them, lets Robolectric create the
 * application from the manifest, starts the launcher activity and follows each activity the app
 * starts until it lands; then it prints the landed screen and what it shows, and saves a PNG of it
 * under target/screenshots.
 */
public class Launch {

    static final String LOGIN_PROPERTY = "launch.login";
    static final String PASSWORD_PROPERTY = "launch.password";

    /** The subject of the message the launch puts in the inbox of the account it adds. */
    static final String WELCOME_SUBJECT = "Lunch on Friday";

    /**
     * How long the helpers wait for what the app does in the background (sign-in, loading mail):
     * generous, as several builds may share the machine.
     */
    static final long WAIT_MILLIS = 30000;

    /** An activity that starts another one more often than this is taken to loop. */
    private static final int MAX_HOPS = 8;

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        if (args.length >= 2) {
            System.setProperty(LOGIN_PROPERTY, args[0]);
            System.setProperty(PASSWORD_PROPERTY, args[1]);
        }
        Result result = new JUnitCore().run(Screen.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        // Robolectric's "SDK 35 Main Thread" is not a daemon: exec:java would wait for it forever
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The run itself, as a Robolectric test so that the sandbox loads the app. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = PlatformAccountManagerShadow.class)
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public static class Screen {

        @Test
        public void launch() throws Exception {
            MailServer server = MailServer.start();
            ImapSmtpServer imap = ImapSmtpServer.start();
            try {
                Application app = application(server);
                String login = System.getProperty(LOGIN_PROPERTY);
                String password = System.getProperty(PASSWORD_PROPERTY);
                if (login != null) {
                    server.addAccount(login, password);
                    server.addMessage(login, MailBoxFolder.FOLDER_ID_INBOX, "friend@example.test", WELCOME_SUBJECT, "See you there");
                }
                Activity landed = start(app);
                if (login != null) {
                    landed = awaitShown(signIn(landed, login, password), WELCOME_SUBJECT);
                }
                System.out.println("application: " + app.getClass().getName());
                System.out.println(describe(landed));
                System.out.println("screenshot: " + screenshot(landed, "start").getAbsolutePath());
            } finally {
                imap.stop();
                server.stop();
            }
        }
    }

    /**
     * Creates the application from the manifest with its host settings already pointing at the
     * stand-in server, so that its start (the configuration download among it) goes there. For
     * test classes run with {@code @LazyApplication(LazyLoad.ON)}, whose application is created
     * on first use: the settings are written first into the app's default settings file (the one
     * PreferenceHostProvider reads) in the data directory Robolectric gives the app. An
     * application already created (its start went to the default hosts) is pointed at the server.
     */
    public static Application application(MailServer server) throws IOException {
        if (RuntimeEnvironment.application != null) {
            server.pointApp(RuntimeEnvironment.application);
            return RuntimeEnvironment.application;
        }
        String packageName = R.class.getPackage().getName();
        Path prefs = RuntimeEnvironment.getTempDirectory().createIfNotExists(packageName + "-dataDir").resolve("shared_prefs");
        Files.createDirectories(prefs);
        StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n");
        for (Map.Entry<String, String> setting : server.hostSettings().entrySet()) {
            xml.append("    <string name=\"").append(escape(setting.getKey())).append("\">")
                    .append(escape(setting.getValue())).append("</string>\n");
        }
        xml.append("</map>\n");
        Files.write(prefs.resolve(packageName + "_preferences.xml"), xml.toString().getBytes(StandardCharsets.UTF_8));
        return RuntimeEnvironment.getApplication();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Starts the launcher activity of the app's manifest and follows the activities it starts: the
     * launcher routes once the app's data is loaded in the background.
     */
    public static Activity start(Application app) throws ClassNotFoundException, InterruptedException {
        // a start left over from the test before (its background work ran on) is not this one's
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drained
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = build(intent);
        // the launcher moves on once the app's data is ready, which is loaded in the background
        return awaitLeaving(follow(app, launcher), launcher.getClass());
    }

    /**
     * Follows the activities the app starts from the given one: each activity one of them starts
     * is created on top, until none starts another. The app lands on the topmost activity that is
     * not finishing.
     */
    public static Activity follow(Application app, Activity activity) throws ClassNotFoundException {
        List<Activity> started = new ArrayList<>();
        started.add(activity);
        for (int hop = 0; hop < MAX_HOPS; hop++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = null;
            for (int i = started.size() - 1; i >= 0 && next == null; i--) {
                next = shadowOf(started.get(i)).getNextStartedActivity();
            }
            if (next == null) {
                next = shadowOf(app).getNextStartedActivity();
            }
            if (next == null || resolve(app, next) == null) {
                break;
            }
            System.out.println("started: " + resolve(app, next));
            started.add(build(next));
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = started.size() - 1; i > 0; i--) {
            if (!started.get(i).isFinishing()) {
                return started.get(i);
            }
        }
        return started.get(0);
    }

    /**
     * Signs in on the login screen: fills the login and the password fields, presses the sign-in
     * button and follows the app to where it lands.
     */
    public static Activity signIn(Activity loginScreen, String login, String password) throws ClassNotFoundException {
        List<EditText> fields = new ArrayList<>();
        List<Button> buttons = new ArrayList<>();
        collect(loginScreen.getWindow().getDecorView(), fields, buttons);
        EditText passwordField = null;
        EditText loginField = null;
        for (EditText field : fields) {
            int variation = field.getInputType() & InputType.TYPE_MASK_VARIATION;
            if (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
                passwordField = field;
            } else if (loginField == null) {
                loginField = field;
            }
        }
        if ((loginField == null || passwordField == null) && chooseService(loginScreen, login)) {
            return signIn(follow(loginScreen.getApplication(), loginScreen), login, password);
        }
        if (loginField == null || passwordField == null || buttons.isEmpty()) {
            System.out.println("no login form on " + loginScreen.getClass().getName());
            return loginScreen;
        }
        loginField.setText(login);
        passwordField.setText(password);
        buttons.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Activity landed = follow(loginScreen.getApplication(), loginScreen);
        try {
            return awaitLeaving(landed, loginScreen.getClass());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return landed;
        }
    }

    /**
     * Follows the app while it stays on the given screen (the sign-in goes to the server in the
     * background): where it lands once it leaves it, or after some seconds where it stands.
     */
    public static Activity awaitLeaving(Activity activity, Class<? extends Activity> screen) throws ClassNotFoundException, InterruptedException {
        for (long end = System.currentTimeMillis() + WAIT_MILLIS; activity.getClass() == screen && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            activity = follow(activity.getApplication(), activity);
        }
        return activity;
    }

    /**
     * Follows the app until it lands on the given screen: that screen, or after some seconds
     * where it stands.
     */
    public static Activity awaitLanding(Activity activity, Class<? extends Activity> screen) throws ClassNotFoundException, InterruptedException {
        for (long end = System.currentTimeMillis() + WAIT_MILLIS; activity.getClass() != screen && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            activity = follow(activity.getApplication(), activity);
        }
        return activity;
    }

    /**
     * Lets the screen run until it shows the text (loaded from the server in the background), or
     * for some seconds; the screen then.
     */
    public static Activity awaitShown(final Activity activity, final String text) throws InterruptedException {
        await(new java.util.function.BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return describe(activity).contains(text) || findContaining(activity.getWindow().getDecorView(), text) != null;
            }
        });
        return activity;
    }

    /**
     * Lets the app run (the main looper and its background work) until the condition holds, or
     * for some seconds; whether it holds.
     */
    public static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // the condition is asked once a step: it may take what it finds (a started activity)
        for (long end = System.currentTimeMillis() + WAIT_MILLIS; ; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
    }

    /**
     * On the service chooser, picks the service named by the login's domain (or "other mail") as
     * a user would, by tapping its row; false when there is no such row.
     */
    public static boolean chooseService(Activity screen, String login) {
        List<TextView> rows = new ArrayList<>();
        rows(screen.getWindow().getDecorView(), rows);
        if (rows.isEmpty()) {
            return false;
        }
        TextView chosen = null;
        String other = screen.getString(R.string.email_service_other);
        for (TextView row : rows) {
            if (login.endsWith("@" + row.getText()) || chosen == null && other.contentEquals(row.getText())) {
                chosen = row;
            }
        }
        if (chosen == null) {
            return false;
        }
        System.out.println("service: " + chosen.getText());
        View clickable = chosen;
        while (!clickable.hasOnClickListeners() && clickable.getParent() instanceof View) {
            clickable = (View) clickable.getParent();
        }
        clickable.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /**
     * Taps the shown view that shows the text, as a user would: a row of a list through the list,
     * else the view or its nearest clickable parent. False when no shown view shows it.
     */
    public static boolean tap(View root, String text) {
        TextView view = find(root, text);
        if (view == null) {
            return false;
        }
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.hasOnClickListeners()) {
                v.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
            if (v.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        return false;
    }

    /**
     * Lets the screen run until a shown text view contains the text (loaded in the background),
     * or for some seconds; that view, or null.
     */
    public static View awaitContaining(Activity activity, String text) throws InterruptedException {
        View[] found = {null};
        await(() -> (found[0] = findContaining(activity.getWindow().getDecorView(), text)) != null);
        return found[0];
    }

    /**
     * The first text view under the root drawn inside its window whose text contains the text, a
     * list (or scroll view) scrolled to it first as a user would; or null.
     */
    public static View findContaining(View view, String text) {
        return scrolledTo(view, (root, drawn) -> containing(root, text, drawn));
    }

    private static View containing(View view, String text, boolean drawn) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text) && (!drawn || drawn(view))) {
            return view;
        }
        if (view instanceof android.webkit.WebView && pageText((android.webkit.WebView) view).contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = containing(((ViewGroup) view).getChildAt(i), text, drawn);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The first text view under the root drawn inside its window that shows exactly the text, a
     * list (or scroll view) scrolled to it first as a user would; or null.
     */
    public static TextView find(View root, String text) {
        return (TextView) scrolledTo(root, (view, drawn) -> exactly(view, text, drawn));
    }

    private static TextView exactly(View root, String text, boolean drawn) {
        if (!root.isShown()) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && (!drawn || drawn(root))) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = exactly(group.getChildAt(i), text, drawn);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** How many pixels of a text may lie outside its window and it still counts as drawn. */
    private static final int SLACK_PX = 3;

    /**
     * Whether the view is drawn inside its window, as a user sees it: its whole width and (a text)
     * at least its first line, a few pixels spared.
     */
    public static boolean drawn(View view) {
        android.graphics.Rect visible = new android.graphics.Rect();
        if (!view.isShown() || !view.getGlobalVisibleRect(visible)) {
            return false;
        }
        int height = view instanceof TextView ? Math.min(view.getHeight(), ((TextView) view).getLineHeight()) : view.getHeight();
        return visible.width() >= view.getWidth() - SLACK_PX && visible.height() >= height - SLACK_PX;
    }

    /**
     * The view the lookup finds drawn under the root; else, when it finds one not drawn, a list or
     * scroll view holding it is scrolled to it first (as a user would) and the lookup is run again.
     */
    private static View scrolledTo(View root, java.util.function.BiFunction<View, Boolean, View> lookup) {
        View found = lookup.apply(root, true);
        View hidden = found == null ? lookup.apply(root, false) : null;
        if (hidden == null || !hidden.isAttachedToWindow()) {
            return found;
        }
        hidden.requestRectangleOnScreen(new android.graphics.Rect(0, 0, hidden.getWidth(), hidden.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        return lookup.apply(root, true);
    }

    /** The shown texts that sit in a clickable row of a list. */
    private static void rows(View view, List<TextView> rows) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && !(view instanceof Button) && ((TextView) view).length() > 0 && drawn(view)) {
            for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
                if (v.hasOnClickListeners()) {
                    rows.add((TextView) view);
                    return;
                }
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                rows(group.getChildAt(i), rows);
            }
        }
    }

    /** Which screen the activity is and the texts it shows. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder();
        out.append("screen: ").append(activity.getClass().getName()).append('\n');
        out.append("title: ").append(activity.getTitle()).append('\n');
        out.append("shows:");
        List<String> texts = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), texts);
        for (String text : texts) {
            out.append("\n  ").append(text);
        }
        return out.toString();
    }

    /** Draws the activity's window into target/screenshots/{name}.png. */
    public static File screenshot(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        int width = Math.max(decor.getWidth(), 1);
        int height = Math.max(decor.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/" + name + ".png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    private static Activity build(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The activity class an intent goes to, or null when no activity of the app takes it. */
    private static String resolve(Application app, Intent intent) {
        if (intent.getComponent() == null) {
            android.content.pm.ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null || info.activityInfo == null) {
                return null;
            }
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        return intent.getComponent().getClassName();
    }

    private static void collect(View view, List<EditText> fields, List<Button> buttons) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof EditText) {
            fields.add((EditText) view);
        } else if (view instanceof Button && view.isEnabled()) {
            buttons.add((Button) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), fields, buttons);
            }
        }
    }

    private static void texts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0 && drawn(view)) {
                texts.add(text.toString());
            }
        } else if (view instanceof android.webkit.WebView && !pageText((android.webkit.WebView) view).isEmpty()) {
            texts.add(pageText((android.webkit.WebView) view));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), texts);
            }
        }
    }

    /** The text of the page a web view shows (the html it was given last), or "". */
    public static String pageText(android.webkit.WebView view) {
        org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL page = shadowOf(view).getLastLoadDataWithBaseURL();
        return page == null ? "" : android.text.Html.fromHtml(page.data).toString();
    }
}
