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
import android.accounts.Account;
import android.content.Intent;
import android.net.Uri;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import ru.pelraro.auth.AccountStore;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.CookieFormatter;
import ru.pelraro.mailapp.AddAccountRequest;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.cmd.server.PreferenceHostProvider;

/**
 * The app started from its manifest and signed in, as a user does, with an account that the
 * stand-in server holds; the tests of the mail list drive it from the screen it lands on. The
 * sign-in and the loads go to the server in the background, so the waits poll the main looper.
 * The static {@code signIn(app, server, ...)} instead adds the account as the sign-in screen does
 * (BaseAuthenticatorFragment's addAccount) for the tests of screens behind the sign-in.
 */
public class SignedInApp {

    public static final String LOGIN = "user@example.test";
    public static final String PASSWORD = "secret";
    private static final long WAIT_MILLIS = Launch.WAIT_MILLIS;

    public final MailServer server;
    public final Application app;

    private SignedInApp(MailServer server) throws java.io.IOException {
        this.server = server;
        this.app = Launch.application(server);
    }

    /**
     * Starts the stand-in server with the account and points the app at it (in a test class with
     * a lazy application, before the app starts).
     */
    public static SignedInApp serve() throws Exception {
        SignedInApp signedIn = new SignedInApp(MailServer.start());
        signedIn.server.addAccount(LOGIN, PASSWORD);
        return signedIn;
    }

    /**
     * Ends the test: the app's commands stop as at a sign-out (RequestArbiter.stop), so that none
     * of them runs on after the test. One that did looked up the mail content provider once the
     * test's providers were dropped and bound a new one to this app's database, which the next
     * test's app (of the same JVM) was then given: a letter of that test whose thread id this
     * test's database held already was not stored.
     */
    public void stop() {
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    /**
     * Waits until the app's commands have ended (the list's own sync, the settings the sign-in
     * loads) and their answers are handled, as a user acts on a list that has loaded: one still
     * running would store or show what the server held before over what the test does next.
     */
    public void awaitIdle() throws InterruptedException {
        ru.pelraro.mailbox.arbiter.RequestArbiter arbiter = ru.pelraro.mailbox.arbiter.RequestArbiter.from(app);
        int[] quiet = {0};
        if (!await(() -> (quiet[0] = arbiter.hasActiveCommands() ? 0 : quiet[0] + 1) > 2)) {
            throw new AssertionError("the app's work did not end");
        }
    }

    /** Starts the app, signs in on its login screen and waits until it lands on the mail list. */
    public SlideStackActivity signIn() throws Exception {
        Activity activity = Launch.awaitLanding(Launch.start(app), ru.pelraro.mailapp.MailLoginActivity.class);
        activity = Launch.awaitLanding(Launch.signIn(activity, LOGIN, PASSWORD), SlideStackActivity.class);
        if (!(activity instanceof SlideStackActivity)) {
            throw new AssertionError("not on the mail list:\n" + Launch.describe(activity));
        }
        awaitStored(app, LOGIN);
        return (SlideStackActivity) activity;
    }

    /**
     * Waits until the profile of the account just signed in is stored, as the app waits before it
     * syncs the account's mail (its background polls read the stored accounts).
     */
    private static void awaitStored(Application app, String login) throws InterruptedException {
        CommonDataManager dataManager = CommonDataManager.from(app);
        if (!waitFor(() -> dataManager.getAccount(login) != null && !dataManager.isStoring(login))) {
            throw new AssertionError("the signed-in account was not stored");
        }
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
        awaitStored(app, LOGIN);
        // the account's settings came from the server (its threads setting: the list's threads or messages)
        await(() -> android.preference.PreferenceManager.getDefaultSharedPreferences(app)
                .contains(ru.pelraro.fragments.settings.ThreadPreferenceActivity.threadsPrefKeyForLogin(LOGIN)));
        Intent main = new Intent(app, SlideStackActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return Robolectric.buildActivity(SlideStackActivity.class, main).setup().get();
    }

    /**
     * Pulls the shown list down: its refresh layout starts refreshing and its listener hears it,
     * as on the user's gesture.
     */
    public static void pull(Activity activity) throws Exception {
        android.support.v4.widget.SwipeRefreshLayout layout = findView(activity.getWindow().getDecorView(),
                android.support.v4.widget.SwipeRefreshLayout.class);
        java.lang.reflect.Field field = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        layout.setRefreshing(true);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) field.get(layout)).onRefresh();
    }

    private static <V extends View> V findView(View view, Class<V> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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
        await(activity, () -> find(activity, text) != null);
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

    /**
     * The view drawn inside the window with exactly this text, a list scrolled to it first as a
     * user would (see {@link Launch#find}), or null.
     */
    public static TextView find(Activity activity, String text) {
        for (TextView view : textViews(activity.getWindow().getDecorView())) {
            if (view.getText().toString().equals(text)) {
                return view;
            }
        }
        return Launch.find(activity.getWindow().getDecorView(), text);
    }

    /**
     * Taps the text as a finger on it would: its nearest clickable ancestor (itself included)
     * clicks, or the row of a list that it is in.
     */
    /**
     * Opens the folder drawer from the list's toolbar and taps the folder of that name once the
     * drawer has slid open (one tapped while it slides does not close it).
     */
    public static void openFolder(Activity list, String name) throws InterruptedException {
        android.support.v4.widget.DrawerLayout drawer = list.findViewById(R.id.drawer_layout);
        // a drawer sliding shut from the last folder, or slid away, may still count as open: home would shut it again
        await(list, () -> !drawer.isDrawerOpen(android.view.Gravity.LEFT));
        openDrawer(list);
        await(list, () -> drawer.isDrawerOpen(android.view.Gravity.LEFT));
        awaitShown(list, name);
        tap(list, name);
    }

    /** Taps the list toolbar's navigation button where it is drawn, as a user opens the drawer. */
    public static void openDrawer(Activity list) {
        tapDrawn(list, ((ru.pelraro.ui.CustomToolbar) list.findViewById(R.id.toolbar)).getNavigationView());
    }

    /** A finger's tap (down, up) on the middle of the view as drawn in its window; it must be drawn. */
    public static void tapDrawn(Activity activity, View view) {
        android.graphics.Rect drawn = new android.graphics.Rect();
        if (view == null || !view.isShown() || !view.getGlobalVisibleRect(drawn) || view.getAlpha() == 0) {
            throw new AssertionError("not drawn: " + view + " on\n" + describe(activity));
        }
        long now = android.os.SystemClock.uptimeMillis();
        for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            activity.getWindow().getDecorView().dispatchTouchEvent(
                    android.view.MotionEvent.obtain(now, now, action, drawn.exactCenterX(), drawn.exactCenterY(), 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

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
            if (text != null && text.length() > 0 && Launch.drawn(view)) {
                found.add((TextView) view);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), found);
            }
        }
    }

    /** Signs the login in on the server and makes its account the current one of the app. */
    public static MailboxProfile signIn(Application app, MailServer server, String login, String password) throws Exception {
        return signIn(app, server, login, password, Authenticator.Type.DEFAULT);
    }

    /**
     * As {@link #signIn(Application, MailServer, String, String)}, the account of the given type
     * (SMS: one signed in by phone).
     */
    public static MailboxProfile signIn(Application app, MailServer server, String login, String password,
            Authenticator.Type type) throws Exception {
        OPENED.clear();
        server.pointApp(app);
        server.addAccount(login, password);
        Uri uri = new PreferenceHostProvider(app, "auth", R.string.auth_default_scheme, R.string.auth_default_host)
                .getUrlBuilder().appendEncodedPath("api/v1/auth/token").build();
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("login=" + URLEncoder.encode(login, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"))
                    .getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(content);
        }
        JSONObject tokens = new JSONObject(content.toString("UTF-8")).getJSONObject("body");
        AccountStore store = Authenticator.getAccountStore(app);
        Account account = new Account(login, Authenticator.ACCOUNT_TYPE);
        new AddAccountRequest(store, account, password)
                .putUserData("type", type.toString())
                .putUserData("transport_type", "HTTP")
                .execute();
        String mpop = tokens.getString("mpop");
        store.setAuthToken(account, AccountStore.DEFAULT_TOKEN_TYPE, mpop);
        store.setAuthToken(account, "ru.pelraro.mpop.token", mpop);
        store.setAuthToken(account, CookieFormatter.format("ru.pelraro.mailapp", "ru.pelraro.oauth2.access"),
                tokens.getString("access_token"));
        store.setAuthToken(account, "ru.pelraro.oauth2.refresh", tokens.getString("refresh_token"));
        // as the login screen does once the sign-in succeeded (MailLoginActivity.onAuthSucceeded)
        CommonDataManager dataManager = CommonDataManager.from(app);
        dataManager.onAccountSignedIn(account);
        awaitStored(app, login);
        return dataManager.getAccount(login);
    }

    /**
     * The app loads its configuration from the server once, when it starts, and that was before
     * the test pointed it at the stand-in server: runs the app's configuration set-up step again,
     * as a new start of the app would, and waits until the server's configuration is loaded.
     */
    public static void loadConfiguration(Application app) throws InterruptedException {
        new ru.pelraro.ConfigurationProvider() {
        }.setUp((ru.pelraro.MailApplication) app);
        ru.pelraro.config.ConfigurationRepository repository = ru.pelraro.config.ConfigurationRepository.from(app);
        if (!waitFor(() -> repository.getConfigLoader().isDone())) {
            throw new AssertionError("the configuration was not loaded");
        }
    }

    /** Lets the main looper and the app's background commands run until the condition holds (see {@link Launch#await}). */
    public static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        return Launch.await(condition);
    }

    /** Opens an activity with the intent, as startActivity would, and lets it settle. */
    public static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return controller(cls, intent).get();
    }

    /** Opens an activity as {@link #open} does; its controller. */
    public static <T extends Activity> org.robolectric.android.controller.ActivityController<T> controller(Class<T> cls, Intent intent) {
        org.robolectric.android.controller.ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        OPENED.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The user leaves the app (home): every activity opened here and still shown stops. */
    public static void leave() {
        for (int i = OPENED.size() - 1; i >= 0; i--) {
            Activity activity = OPENED.get(i).get();
            if (!activity.isDestroyed()) {
                OPENED.get(i).pause().stop();
            }
        }
        OPENED.clear();
        shadowOf(Looper.getMainLooper()).idle();
        // the screens these activities started were handled already
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drained
        }
    }

    private static final java.util.List<org.robolectric.android.controller.ActivityController<? extends Activity>> OPENED =
            new java.util.ArrayList<>();

    /** The activity the given one started last, created; null when it started none. */
    public static Activity next(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        if (next.getComponent() == null) {
            android.content.pm.ResolveInfo info = from.getPackageManager().resolveActivity(next, 0);
            if (info == null) {
                return null;
            }
            next.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return open(cls, next);
    }

    /**
     * Taps the row of the preference with the key on a settings screen, as a user does: the
     * screen's list gets the click on that row.
     */
    public static void tapPreference(android.preference.PreferenceActivity screen, String key) {
        android.widget.ListView list = screen.getListView();
        android.widget.ListAdapter adapter = screen.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof android.preference.Preference && key.equals(((android.preference.Preference) item).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key + " on " + screen.getClass().getName());
    }

    /** Taps the entry with the text in the list of the dialog shown last. */
    public static void chooseInDialog(String text) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ListView list = ((android.app.AlertDialog) dialog).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no entry " + text + " in the dialog");
    }

    /** Starts the app from its launcher as a user does; the screen it lands on (see {@link Launch#start}). */
    public static Activity start(Application app) throws Exception {
        return Launch.start(app);
    }

    /**
     * The parameters of each analytics event of the name the app reports from now on: a tracker
     * added to the app's analytics dispatcher, as the app adds its own.
     */
    public static List<java.util.Map<String, String>> recordEvents(Application app, String name) {
        List<java.util.Map<String, String>> events = new java.util.concurrent.CopyOnWriteArrayList<>();
        ((ru.pelraro.util.AnalyticsDispatcher) ru.pelraro.utils.Locator.from(app).locate(ru.pelraro.analytics.AnalyticsListener.class))
                .addTracker(new ru.pelraro.util.AnalyticsTracker() {
                    @Override
                    public void trackEvent(String event, java.util.Map<String, String> params) {
                        if (event.equals(name)) {
                            events.add(new java.util.LinkedHashMap<>(params));
                        }
                    }

                    @Override
                    public void onStart(android.content.Context context) {
                    }

                    @Override
                    public void onStop(android.content.Context context) {
                    }
                });
        return events;
    }

    public static java.io.File screenshot(Activity activity, String name) throws java.io.IOException {
        return Launch.screenshot(activity, name);
    }
}
