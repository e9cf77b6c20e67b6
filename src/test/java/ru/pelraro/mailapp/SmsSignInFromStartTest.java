/*
 * Drives the phone sign-in from the app's first screen against a stub mail server. setUp starts
 * the server, points the app at it and registers one account with a phone number. The test asks
 * for a code through requestCode, types the code the server last issued for that phone, and waits
 * for the login screen to give way to the mail list. It then checks that the app stored exactly
 * one account, named after the server's account. tearDown stops the app's request arbiter, waiting
 * up to ten seconds, before it stops the server.
 */
package ru.pelraro.mailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.widget.EditText;

import com.my.mail.Launch;
import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

import ru.pelraro.stub.server.MailServer;
import ru.pelraro.ui.SlideStackActivity;

/**
 * Sign-in by phone from the service chooser's my.com: the phone, a code sent by SMS (the server
 * checks it), then the account tied to the phone signed in and its mail list open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class SmsSignInFromStartTest {

    private MailServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = MailServer.start();
        app = RuntimeEnvironment.getApplication();
        server.pointApp(app);
        // The phone is stored with spaces and a dash while the form gets digits only, so the
        // sign-in passes only if the phone lookup matches the two forms.
        server.addAccount("user@my.com", "secret").phone = "+7 900 123-45-67";
    }

    @After
    public void tearDown() {
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    @Test
    public void signInByPhoneOpensMailList() throws Exception {
        // The code is read from the server by the same digits-only phone the form sent, after
        // requestCode has waited for the code field to appear.
        Activity login = requestCode("+79001234567");
        ((EditText) login.findViewById(R.id.password)).setText(server.lastCode("+79001234567"));

        // awaitLeaving first waits for the app to move off MailLoginActivity, and the screen it
        // moved to is then awaited as a SlideStackActivity; describe makes a failure show which
        // screen came up instead.
        Activity landed = Launch.awaitLanding(Launch.awaitLeaving(login, MailLoginActivity.class), SlideStackActivity.class);
        assertEquals(Launch.describe(landed), SlideStackActivity.class, landed.getClass());
        Account[] accounts = AccountManager.get(app).getAccountsByType("com.my.mail");
        // Exactly one account: a sign-in that stored the account twice, or not at all, fails here.
        assertEquals(1, accounts.length);
        assertEquals("user@my.com", accounts[0].name);
    }

    /** From the start: my.com on the chooser, the phone typed, a code asked for; the screen once the code field shows. */
    private Activity requestCode(String phone) throws Exception {
        final Activity login = Launch.start(app);
        // The chooser's entry is found by its visible text; a false result fails with the screen's
        // description.
        assertTrue(Launch.describe(login), Launch.tap(login.getWindow().getDecorView(), "my.com"));
        ((EditText) login.findViewById(R.id.phone)).setText(phone);
        // The button is found by its label from the string resources, so a change of that string
        // changes what is tapped.
        assertTrue(Launch.describe(login), Launch.tap(login.getWindow().getDecorView(), app.getString(R.string.sms_request_code)));
        assertTrue("no code field: " + Launch.describe(login), Launch.await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // isShown is true only when the field and every one of its ancestors are visible,
                // so a field inside a still-hidden form does not count.
                return login.findViewById(R.id.password).isShown();
            }
        }));
        return login;
    }
}
