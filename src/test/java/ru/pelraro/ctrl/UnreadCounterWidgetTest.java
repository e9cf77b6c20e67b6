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
 * J66: the home screen widget shows the unread count of the accounts; the app redraws it when the
 * count is taken again (here at the configuration step of the app's start).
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
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app.app));
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app.app, UnreadCounterWidgetProvider.class);
        widgets.addInstalledProvider(info);
        // the user puts the widget on the home screen: no account yet, no count
        int widget = widgets.createWidget(UnreadCounterWidgetProvider.class, R.layout.widget_unread_counter);
        TextView counter = widgets.getViewFor(widget).findViewById(R.id.widget_unread_counter);
        assertEquals("", counter.getText().toString());

        app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "ann@example.test", "Lunch at noon", "see you");
        app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "bob@example.test", "Report", "numbers");
        app.signIn();
        StartConfiguration.load(app.app);

        TextView shown = widgets.getViewFor(widget).findViewById(R.id.widget_unread_counter);
        assertTrue("the widget shows 2, not " + shown.getText(), await(() ->
                "2".equals(((TextView) widgets.getViewFor(widget).findViewById(R.id.widget_unread_counter)).getText().toString())));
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
