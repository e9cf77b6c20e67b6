/*
 * Opens the sounds screen with a server configuration that enables only the send sound. It checks
 * which entries appear and that one tap changes the stored value. The configuration is set on the
 * server before sign-in and loaded into the app afterwards.
 */
package ru.pelraro.fragments.settings;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.SignedInApp;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.sound.SoundEffects;
import ru.pelraro.stub.server.MailServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The sounds screen from the settings: only the sounds the configuration enables are offered, and
 * the switch of one is stored where the sound service reads it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class SoundSettingsActivityTest {

    private MailServer server;
    private Application app;

    @Before
    public void signIn() throws Exception {
        server = MailServer.start();
        app = RuntimeEnvironment.getApplication();
        server.setConfigValue("enabled_sounds", new JSONArray().put("send"));
        SignedInApp.signIn(app, server, "user@example.test", "secret");
        SignedInApp.loadConfiguration(app);
    }

    @After
    public void stop() {
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    @Test
    public void theEnabledSoundIsOfferedAndItsSwitchStored() throws Exception {
        Activity next = FromDrawer.entry(app, "sound");
        assertTrue(String.valueOf(next), next instanceof SoundSettingsActivity);
        SoundSettingsActivity sounds = (SoundSettingsActivity) next;
        // Preference keys are taken from the SoundEffects entries rather than written out.
        String sent = SoundEffects.messageSent().getPreferenceKey();
        assertNotNull(sounds.findPreference(sent));
        // The report sound is left out of enabled_sounds, so the screen has no entry for it.
        assertNull(sounds.findPreference(SoundEffects.reportSound().getPreferenceKey()));
        // Read with false as the default; the check below only needs the value to differ, so it
        // holds whatever the start value is, e.g. false before and true after.
        boolean before = PreferenceManager.getDefaultSharedPreferences(app).getBoolean(sent, false);

        SignedInApp.tapPreference(sounds, sent);

        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(sent, false) != before);
    }
}
