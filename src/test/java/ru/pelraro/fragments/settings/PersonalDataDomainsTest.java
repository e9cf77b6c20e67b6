/*
 * Robolectric test that signs in on a stub server, makes the personal-data denial visible through
 * a server config value, reloads the configuration and records UserOptOut_Action events. It opens
 * the screen through the drawer's settings entry and clicks the allow checkbox in the list's
 * second row. It then waits for the event and expects its domain to be "other".
 */
package ru.pelraro.fragments.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.widget.CheckBox;
import android.widget.ListView;

import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.R;
import com.my.mail.SignedInApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

import ru.pelraro.stub.server.MailServer;

/**
 * The start reads the bundled list of known mail domains, which the personal-data screen's
 * opt-out event needs to name the account's domain (a known one, else "other"); without the list
 * the event is dropped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class PersonalDataDomainsTest {

    private MailServer server;

    @After
    public void stop() {
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(org.robolectric.RuntimeEnvironment.getApplication()).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    @Test
    public void theOptOutEventNamesTheDomainKind() throws Exception {
        server = MailServer.start();
        Application app = RuntimeEnvironment.getApplication();
        SignedInApp.signIn(app, server, "user@example.test", "secret");
        // The value is set before loadConfiguration so that the reload picks it up.
        server.setConfigValue("personal_data_processing_denial_visible", true);
        SignedInApp.loadConfiguration(app);
        List<Map<String, String>> events = SignedInApp.recordEvents(app, "UserOptOut_Action");

        Activity personalData = FromDrawer.entry(app, "prefs_key_appearance_personal_data_processing");
        ListView accounts = (ListView) personalData.findViewById(R.id.list);
        // The second row's checkbox, found inside its mutable_checkbox view by the platform
        // checkbox id.
        CheckBox allow = (CheckBox) accounts.getChildAt(1).findViewById(R.id.mutable_checkbox).findViewById(android.R.id.checkbox);
        allow.performClick();

        assertTrue(SignedInApp.waitFor(() -> !events.isEmpty()));
        // The account's domain, example.test, is expected to be reported as "other".
        assertEquals("other", events.get(0).get("domain"));
    }
}
