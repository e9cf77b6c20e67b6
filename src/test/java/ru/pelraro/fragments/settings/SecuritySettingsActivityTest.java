/*
 * Drives two privacy flows of the settings against a stub mail server with two signed-in accounts,
 * and checks the outcome on the server side rather than in the UI. Each test reaches its screen
 * through FromDrawer and finds the row of the SMS-signed account LOGIN. It acts on that row, then
 * polls the server through SignedInApp.waitFor. The second account is there so the refusal can be
 * shown to touch only LOGIN.
 */
package ru.pelraro.fragments.settings;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import ru.pelraro.auth.AccountStore;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.stub.server.MailServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Security and privacy from the settings: ending the other sessions of a phone account on the
 * server, and refusing the processing of personal data, which the server then holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class SecuritySettingsActivityTest {

    private static final String LOGIN = "phone@example.test";

    private MailServer server;
    private Application app;

    @Before
    public void signIn() throws Exception {
        server = MailServer.start();
        app = RuntimeEnvironment.getApplication();
        // Signed in first, with a password; this is the account that must stay untouched by the
        // refusal in the second test.
        SignedInApp.signIn(app, server, "user@example.test", "secret");
        SignedInApp.signIn(app, server, LOGIN, "secret", Authenticator.Type.SMS);
    }

    @After
    public void stop() {
        // The app's request arbiter is stopped, with up to 10 seconds to finish, before the server
        // it talks to goes down.
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    private Activity fromSettings(String key) throws Exception {
        return FromDrawer.entry(app, key);
    }

    /**
     * The token the app holds for LOGIN, used afterwards to tell whether that session still exists
     * on the server.
     */
    private String sessionToken() {
        AccountStore store = Authenticator.getAccountStore(app);
        return store.peekAuthToken(new Account(LOGIN, Authenticator.ACCOUNT_TYPE), AccountStore.DEFAULT_TOKEN_TYPE);
    }

    @Test
    public void endingTheOtherSessionsReachesTheServer() throws Exception {
        Activity security = fromSettings("security");
        assertTrue(security instanceof SecuritySettingsActivity);
        ListView accounts = (ListView) security.findViewById(R.id.accounts_list);
        int row = -1;
        // The loop does not stop at a match, so row ends as the index of the last MailboxProfile
        // with LOGIN; it stays -1 when none matches.
        for (int i = 0; i < accounts.getAdapter().getCount(); i++) {
            Object item = accounts.getAdapter().getItem(i);
            if (item instanceof ru.pelraro.mailbox.content.MailboxProfile
                    && LOGIN.equals(((ru.pelraro.mailbox.content.MailboxProfile) item).getLogin())) {
                row = i;
            }
        }
        // Taken before the tap, while the session is still live, so it can be looked up on the
        // server once the sessions end.
        String before = sessionToken();

        accounts.getAdapter().getView(row, null, accounts).performClick();
        // Runs pending main-thread work so the confirmation dialog exists before getLatestDialog
        // reads it.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The arrival of the terminate request is checked first; the token check below then shows
        // the request's effect.
        assertTrue(SignedInApp.waitFor(() -> server.lastRequest("/api/v1/user/sessions/terminate") != null));
        assertNotNull(before);
        // the session the app held is one of those that ended
        assertTrue(SignedInApp.waitFor(() -> server.mailbox().byToken(before) == null));
    }

    @Test
    public void refusingPersonalDataProcessingReachesTheServer() throws Exception {
        // Set on the server and then loaded into the app, so the configuration is in place before
        // the screen opens.
        server.setConfigValue("personal_data_processing_denial_visible", true);
        SignedInApp.loadConfiguration(app);
        Activity personalData = fromSettings("prefs_key_appearance_personal_data_processing");
        assertTrue(personalData instanceof PersonalDataActivity);
        ListView accounts = (ListView) personalData.findViewById(R.id.list);
        CheckBox allow = null;
        // Only rows already laid out as children of the list are searched, unlike the adapter walk
        // of the first test.
        for (int i = 0; i < accounts.getChildCount(); i++) {
            android.view.View row = accounts.getChildAt(i);
            android.view.View category = row.findViewById(R.id.category);
            if (category != null && LOGIN.equals(String.valueOf(
                    ((android.widget.TextView) category.findViewById(android.R.id.title)).getText()))) {
                allow = (CheckBox) row.findViewById(R.id.mutable_checkbox).findViewById(android.R.id.checkbox);
            }
        }
        assertNotNull(allow);
        // Checked means processing is still allowed, so one click is a refusal.
        assertTrue(allow.isChecked());

        allow.performClick();

        assertTrue(SignedInApp.waitFor(() -> server.mailbox().account(LOGIN).denyPersonalData));
        assertFalse(server.mailbox().account("user@example.test").denyPersonalData);
    }
}
