package ru.pelraro.ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.TextView;

import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.R;
import com.my.mail.SignedInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.function.BooleanSupplier;

import ru.pelraro.StartConfiguration;
import ru.pelraro.stub.server.Mailbox;

/**
 * The home screen widget shows the unread count of the accounts; the app redraws it when the
 * count is taken again (at the configuration step of the app's start) and when new mail arrives,
 * or a letter is read, when it also sets the launcher's badge.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class UnreadCounterWidgetTest {

    private SignedInApp app;

    @Before
    public void setUp() throws Exception {
        app = SignedInApp.serve();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void theWidgetShowsTheUnreadCountOfTheAccount() throws Exception {
        // the user puts the widget on the home screen: no account yet, no count
        int widget = putWidget();
        assertEquals("", counter(widget));

        app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "ann@example.test", "Lunch at noon", "see you");
        app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "bob@example.test", "Report", "numbers");
        app.signIn();
        StartConfiguration.load(app.app);

        assertShows(widget, "2");
    }

    /** A letter pushed to the signed-in app: the widget and the launcher's badge count it at once. */
    @Test
    public void aPushedLetterIsCountedOnTheWidgetAndTheBadge() throws Exception {
        int widget = putWidget();
        // a home app that takes the badge broadcast, and the configuration that shows the badge
        addBadgeLauncher();
        app.server.setConfigValue("counter_badge_enabled", true);
        app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "ann@example.test", "Lunch at noon", "see you");
        app.signIn();
        StartConfiguration.load(app.app);
        assertShows(widget, "1");

        Mailbox.Message letter = app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "bob@example.test", "Report", "numbers");
        java.util.Map<String, String> data = new java.util.HashMap<>();
        data.put("type", "new_mail");
        data.put("account", SignedInApp.LOGIN);
        data.put("message_id", letter.id);
        data.put("folder_id", String.valueOf(Mailbox.INBOX));
        org.robolectric.Robolectric.buildService(ru.pelraro.util.push.PushMessagingService.class).create().get()
                .onMessageReceived(new com.google.firebase.messaging.RemoteMessage.Builder("mail").setData(data).build());

        assertShows(widget, "2");
        java.util.List<android.content.Intent> sent = shadowOf(app.app).getBroadcastIntents();
        assertTrue("the badge shows 2", sent.stream().anyMatch(badge ->
                "android.intent.action.BADGE_COUNT_UPDATE".equals(badge.getAction()) && badge.getIntExtra("badge_count", -1) == 2));
    }

    /** A letter opened from the list: the widget and the launcher's badge count it off without a sync. */
    @Test
    public void aLetterOpenedFromTheListIsCountedOffTheWidgetAndTheBadge() throws Exception {
        int widget = putWidget();
        addBadgeLauncher();
        app.server.setConfigValue("counter_badge_enabled", true);
        app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "ann@example.test", "Lunch at noon", "see you");
        app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "bob@example.test", "Report", "numbers");
        ru.pelraro.ui.SlideStackActivity list = app.signIn();
        StartConfiguration.load(app.app);
        SignedInApp.awaitShown(list, "Lunch at noon");
        assertShows(widget, "2");

        app.awaitIdle();
        SignedInApp.tap(list, "Lunch at noon");
        com.my.mail.Launch.follow(app.app, list);
        assertShows(widget, "1");
        assertTrue("the badge shows 1", shadowOf(app.app).getBroadcastIntents().stream().anyMatch(badge ->
                "android.intent.action.BADGE_COUNT_UPDATE".equals(badge.getAction()) && badge.getIntExtra("badge_count", -1) == 1));
    }

    /** A thread marked read in the list's edit mode (the threads view): the widget counts it off without a sync. */
    @Test
    public void aThreadMarkedReadInTheListIsCountedOffTheWidget() throws Exception {
        int widget = putWidget();
        app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "ann@example.test", "Lunch at noon", "see you");
        app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "bob@example.test", "Report", "numbers");
        ru.pelraro.ui.SlideStackActivity list = app.signIn();
        SignedInApp.awaitShown(list, "Lunch at noon");
        assertShows(widget, "2");

        app.awaitIdle();
        SignedInApp.longPress(list, "Lunch at noon");
        assertTrue(shadowOf(list).clickMenuItem(R.id.toolbar_thread_action_read));
        assertShows(widget, "1");
    }

    private int putWidget() {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app.app, UnreadCounterWidgetProvider.class);
        widgets().addInstalledProvider(info);
        return widgets().createWidget(UnreadCounterWidgetProvider.class, R.layout.widget_unread_counter);
    }

    private void addBadgeLauncher() {
        android.content.pm.ResolveInfo launcher = new android.content.pm.ResolveInfo();
        launcher.activityInfo = new android.content.pm.ActivityInfo();
        launcher.activityInfo.packageName = "org.example.launcher";
        launcher.activityInfo.name = "org.example.launcher.BadgeReceiver";
        shadowOf(app.app.getPackageManager()).addResolveInfoForIntent(new android.content.Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
    }

    private ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app.app));
    }

    private String counter(int widget) {
        return ((TextView) widgets().getViewFor(widget).findViewById(R.id.widget_unread_counter)).getText().toString();
    }

    private void assertShows(int widget, String count) throws InterruptedException {
        boolean shown = await(() -> count.equals(counter(widget)));
        assertTrue("the widget shows " + count + ", not " + counter(widget), shown);
    }

    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }
}
