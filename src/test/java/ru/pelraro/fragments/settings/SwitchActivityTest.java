package ru.pelraro.fragments.settings;

import android.app.Activity;
import android.app.Application;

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

import ru.pelraro.stub.server.MailServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A switch entry of the settings (SwitchScreenPreference, here the notifications one) opens its
 * switch screen (a SwitchActivity) showing the stored value; a tap on the switch row flips it,
 * stores it where the app reads it and relabels the row; opened again, the screen shows it so.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class SwitchActivityTest {

    private MailServer server;
    private Application app;

    @Before
    public void signIn() throws Exception {
        server = MailServer.start();
        app = RuntimeEnvironment.getApplication();
        SignedInApp.signIn(app, server, SignedInApp.LOGIN, SignedInApp.PASSWORD);
        // the push service issues the device its token, as the push SDK does: notifications can be switched
        org.robolectric.Robolectric.buildService(ru.pelraro.util.push.PushMessagingService.class).create().get().onNewToken("device-token-1");
    }

    @After
    public void stop() {
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    private SwitchActivity openSwitch(SettingsActivity settings) throws Exception {
        SignedInApp.tapPreference(settings, "push");
        Activity screen = SignedInApp.next(settings);
        assertTrue(String.valueOf(screen), screen instanceof SwitchActivity);
        return (SwitchActivity) screen;
    }

    @Test
    public void tapOnTheRowFlipsStoresAndShowsTheSetting() throws Exception {
        SettingsActivity settings = FromDrawer.settings(app);
        SwitchActivity notifications = openSwitch(settings);
        String on = app.getString(R.string.switch_compat_label_on);
        assertTrue(SignedInApp.describe(notifications).contains(on));
        assertFalse(BaseSettingsActivity.isMuteAll(app));

        notifications.findViewById(R.id.switch_layout).performClick();

        assertTrue(SignedInApp.describe(notifications).contains(app.getString(R.string.switch_compat_label_off)));
        assertTrue(BaseSettingsActivity.isMuteAll(app));
        SwitchActivity again = openSwitch(settings);
        assertFalse(again.getSwitch().isChecked());
        assertFalse(SignedInApp.describe(again).contains(on));
    }
}
