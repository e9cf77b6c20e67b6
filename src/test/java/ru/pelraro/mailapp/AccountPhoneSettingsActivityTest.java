/*
 * Signs in two accounts to a stub server, the second with Authenticator.Type.SMS, and gives that
 * account a phone on the server. openFromSettings opens the change_phone_number entry, clicks the
 * row for LOGIN in the account chooser, and returns the next activity. Each tap on
 * change_phone_button asks for a code, which the test reads from server.lastCode for the phone it
 * was sent to. The first test confirms the current phone, then enters a new phone and confirms its
 * code, and succeeds when the server holds the new phone. The second test enters a wrong first
 * code and checks that the server keeps the old phone.
 */
package ru.pelraro.mailapp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.R;
import com.my.mail.SignedInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.fragments.settings.FromDrawer;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.stub.server.MailServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Changing the phone of a phone account from the settings: the code sent to the current phone
 * confirms it, then the code sent to the new one; the server then holds the new phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class AccountPhoneSettingsActivityTest {

    private static final String LOGIN = "phone@example.test";

    private MailServer server;
    private Application app;

    @Before
    public void signIn() throws Exception {
        server = MailServer.start();
        app = RuntimeEnvironment.getApplication();
        SignedInApp.signIn(app, server, "user@example.test", "secret");
        // The chooser then lists two accounts, and only the row for LOGIN is clicked.
        SignedInApp.signIn(app, server, LOGIN, "secret", Authenticator.Type.SMS);
        // The phone is set on the stub server's account after sign-in, and the first code goes to
        // this number.
        server.mailbox().account(LOGIN).phone = "+79161234567";
    }

    @After
    public void stop() {
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    private Activity openFromSettings() throws Exception {
        Activity chooser = FromDrawer.entry(app, "change_phone_number");
        ListView accounts = (ListView) chooser.findViewById(R.id.listView);
        // Walks every row and clicks each one whose item is a MailboxProfile with this login.
        // Items of any other type are skipped.
        for (int i = 0; i < accounts.getAdapter().getCount(); i++) {
            Object item = accounts.getAdapter().getItem(i);
            if (item instanceof MailboxProfile && LOGIN.equals(((MailboxProfile) item).getLogin())) {
                accounts.performItemClick(accounts.getAdapter().getView(i, null, accounts), i, i);
            }
        }
        return SignedInApp.next(chooser);
    }

    /**
     * The null check covers a layout that has no code field. isShown is true only if the view and
     * all its ancestors are visible.
     */
    private static boolean codeAsked(Activity screen) {
        View code = screen.findViewById(R.id.code_text);
        return code != null && code.isShown();
    }

    @Test
    public void bothCodesConfirmedTheNewPhoneIsTheAccounts() throws Exception {
        Activity phone = openFromSettings();
        assertTrue(String.valueOf(phone), phone instanceof AccountPhoneSettingsActivity);

        phone.findViewById(R.id.change_phone_button).performClick();
        assertTrue(SignedInApp.waitFor(() -> codeAsked(phone)));
        ((EditText) phone.findViewById(R.id.code_text)).setText(server.lastCode("+79161234567"));

        // The first code is accepted once the screen shows an editable phone field under
        // R.id.phone.
        assertTrue(SignedInApp.waitFor(() -> phone.findViewById(R.id.phone) instanceof EditText));
        ((EditText) phone.findViewById(R.id.phone)).setText("+7 916 765-43-21");
        phone.findViewById(R.id.change_phone_button).performClick();
        assertTrue(SignedInApp.waitFor(() -> codeAsked(phone)));
        ((EditText) phone.findViewById(R.id.code_text)).setText(server.lastCode("+7 916 765-43-21"));

        // Compares digits only, so "+7 916 765-43-21" becomes "79167654321" whatever formatting
        // the app or the server keeps.
        assertTrue(SignedInApp.waitFor(() -> server.mailbox().account(LOGIN).phone.replaceAll("[^0-9]", "").equals("79167654321")));
    }

    @Test
    public void aWrongCodeForTheCurrentPhoneGoesNoFurther() throws Exception {
        Activity phone = openFromSettings();
        phone.findViewById(R.id.change_phone_button).performClick();
        assertTrue(SignedInApp.waitFor(() -> codeAsked(phone)));

        ((EditText) phone.findViewById(R.id.code_text)).setText("9999");

        // Waits until the confirm request has reached the server and the code field has been
        // cleared. The field stays shown, so the code is asked for again.
        assertTrue(SignedInApp.waitFor(() -> server.lastRequest("/api/v1/user/phone/check/confirm") != null
                && ((EditText) phone.findViewById(R.id.code_text)).length() == 0));
        assertTrue(codeAsked(phone));
        assertEquals("Invalid code", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The server phone is unchanged, so the flow did not move on to the new phone.
        assertEquals("+79161234567", server.mailbox().account(LOGIN).phone);
    }
}
