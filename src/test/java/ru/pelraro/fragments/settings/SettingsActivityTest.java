package ru.pelraro.fragments.settings;

import android.app.Application;
import android.content.Intent;

import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.SignedInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.stub.server.MailServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The main settings screen, opened from the folder list as the app opens it: what the user picks
 * is stored and read back by the settings readers the rest of the app uses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class SettingsActivityTest {

    private MailServer server;
    private Application app;

    @Before
    public void signIn() throws Exception {
        server = MailServer.start();
        app = RuntimeEnvironment.getApplication();
        SignedInApp.signIn(app, server, "user@example.test", "secret");
    }

    @After
    public void stop() {
        server.stop();
    }

    private SettingsActivity open() {
        return SignedInApp.open(SettingsActivity.class, new Intent(app, SettingsActivity.class));
    }

    @Test
    public void switchesAndListsAreStoredAndReadBack() {
        SettingsActivity settings = open();
        assertTrue(BaseSettingsActivity.isSnippetsEnabled(app));
        assertEquals(BaseSettingsActivity.PrefetchAttach.WIFI, BaseSettingsActivity.getPrefetchAttach(app));

        SignedInApp.tapPreference(settings, "prefs_key_appearance_snippets");
        SignedInApp.tapPreference(settings, "prefs_key_prefetch_attach");
        SignedInApp.chooseInDialog("Never");

        assertFalse(BaseSettingsActivity.isSnippetsEnabled(app));
        assertEquals(BaseSettingsActivity.PrefetchAttach.NEVER, BaseSettingsActivity.getPrefetchAttach(app));
        assertEquals("Never", String.valueOf(settings.findPreference("prefs_key_prefetch_attach").getSummary()));
        // a screen opened later shows what was stored
        SettingsActivity again = open();
        assertFalse(((android.preference.CheckBoxPreference) again.findPreference("prefs_key_appearance_snippets")).isChecked());
        assertEquals("Never", String.valueOf(again.findPreference("prefs_key_prefetch_attach").getSummary()));
    }

    @Test
    public void folderAndFilterEntriesOpenTheAccountChooserForTheirAction() throws Exception {
        SettingsActivity settings = open();
        SignedInApp.tapPreference(settings, "filters");
        Intent started = org.robolectric.Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals("ru.pelraro.mailapp.ChooseAccountActivity", started.getComponent().getClassName());
        assertEquals("FILTERS", started.getStringExtra(settings.getString(com.my.mail.R.string.extra_action)));
    }
}
