package ru.pelraro.fragments.settings;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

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

import ru.pelraro.stub.server.MailServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The account's name, from the settings' "name and photo": a new first name typed in its dialog
 * reaches the server; a name the validator refuses does not.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class AccountAvatarAndNameActivityTest {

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

    private Activity open() throws Exception {
        SettingsActivity settings = SignedInApp.open(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        SignedInApp.tapPreference(settings, "name_and_avatar");
        return SignedInApp.next(settings);
    }

    private static EditText field(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void typeFirstName(Activity screen, String name) {
        screen.findViewById(R.id.first_name).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        field(dialog.getWindow().getDecorView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    @Test
    public void aNewFirstNameReachesTheServer() throws Exception {
        Activity screen = open();
        assertTrue(screen instanceof AccountAvatarAndNameActivity);

        typeFirstName(screen, "Anna");

        assertTrue(SignedInApp.waitFor(() -> "Anna".equals(server.mailbox().account("user@example.test").firstName)));
    }

    @Test
    public void aNameTheValidatorRefusesIsNotSent() throws Exception {
        Activity screen = open();

        typeFirstName(screen, "Ann4");

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(server.lastRequest("/api/v1/user/edit"));
        assertEquals("", server.mailbox().account("user@example.test").firstName);
    }
}
