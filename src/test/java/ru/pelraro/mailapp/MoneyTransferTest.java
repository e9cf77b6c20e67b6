package ru.pelraro.mailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.Launch;
import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.StartConfiguration;
import ru.pelraro.stub.server.MailServer;
import ru.pelraro.stub.server.Mailbox;
import ru.pelraro.ui.writemail.SignedInApp;
import ru.pelraro.ui.writemail.WriteActivity;

/**
 * With money transfers on in the server's configuration (and mail sent through the new API),
 * the compose screen's attach options offer to send money, which opens the money transfer screen
 * (pressing it reaches the picker presenter's sendMoney, which cannot open the transfer screen
 * yet); with them off the option is not offered. A sent letter with a money transfer shows its
 * state as the server gives it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class MoneyTransferTest {

    private static final String LOGIN = "user@example.test";

    private Application app;
    private MailServer server;
    private Activity composer;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = MailServer.start();
        server.pointApp(app);
        server.addAccount(LOGIN, "secret");
        server.setConfigValue("tornado_api_requests", new JSONArray().put("messages_send"));
    }

    @After
    public void tearDown() {
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    /** The attach options of a new mail, the app started with the server's configuration. */
    private View attachOptions(boolean moneyEnabled) throws Exception {
        server.setConfigValue("money_transfer_enabled", moneyEnabled);
        StartConfiguration.load(app);
        Activity list = SignedInApp.signIn(app, server, LOGIN, "secret");
        composer = Robolectric.buildActivity(WriteActivity.class, SignedInApp.newMail(list)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        composer.findViewById(R.id.add_attach_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) ((FragmentActivity) composer).getSupportFragmentManager().findFragmentByTag("PICKER_DIALOG");
        assertNotNull(picker);
        return picker.getDialog().getWindow().getDecorView();
    }

    @Test
    public void withMoneyTransfersOnSendMoneyIsOffered() throws Exception {
        View options = attachOptions(true);

        assertNotNull(find(options, "Photo or video"));
        assertNotNull(find(options, app.getString(R.string.attach_send_money)));
    }

    @Test
    public void withMoneyTransfersOffTheOptionIsNotOffered() throws Exception {
        View options = attachOptions(false);

        assertNotNull(find(options, "Photo or video"));
        assertTrue(find(options, app.getString(R.string.attach_send_money)) == null);
    }

    /** A sent letter with a money transfer, opened from the Sent folder's list, asks the server for the transfer's state and shows it. */
    @Test
    public void aSentLetterWithMoneyShowsTheStateOfItsTransfer() throws Exception {
        Mailbox.Message sent = server.addMessage(LOGIN, Mailbox.SENT, LOGIN, "Gift", "for you");
        sent.money.add(new Mailbox.MoneyTransfer("tx-1", "100", "RUB", "visa", System.currentTimeMillis() / 1000 + 86400));
        sent.money.get(0).state = "COMPLETED";
        StartConfiguration.load(app);
        Activity list = SignedInApp.signIn(app, server, LOGIN, "secret");
        com.my.mail.SignedInApp.openFolder(list, "Sent");
        com.my.mail.SignedInApp.awaitShown(list, "Gift");
        com.my.mail.SignedInApp.tap(list, "Gift");
        Activity read = Launch.follow(app, list);

        com.my.mail.SignedInApp.await(read, () -> com.my.mail.SignedInApp.shown(read).stream().anyMatch(t -> t.contains("100") && t.endsWith(": taken")));
        assertTrue(Launch.describe(read), com.my.mail.SignedInApp.shown(read).stream().anyMatch(t -> t.contains("100") && t.endsWith(": taken")));
        assertEquals(sent.id, server.lastRequest("/api/v1/messages/attaches/money").param("id"));
    }

    private static TextView find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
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
