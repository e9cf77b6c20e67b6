/*
 * Robolectric tests of the vital permissions screen that a signed-in mail list opens when an
 * action needs permissions. setUp starts a MailServer, points the app at it, adds an account,
 * signs in and keeps the resulting list. askForStorage makes the list ask for storage write
 * access, checks that the started intent targets VitalPermissionsActivity and builds that screen
 * from it. Both tests start from that screen: one grants through the grant button and a fed-back
 * permission result, the other presses skip, and each checks the result code the screen finishes
 * with. tearDown stops the app's request arbiter and then the server.
 */
package ru.pelraro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.my.mail.Launch;
import com.my.mail.PlatformAccountManagerShadow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;

import com.my.mail.R;

import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.stub.server.MailServer;
import ru.pelraro.ui.writemail.SignedInApp;

/**
 * The access gate asks for the permissions an action needs on the vital permissions screen;
 * granted there, the screen closes with OK, skipped, with CANCELED.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class PermissionGateTest {

    private static final String LOGIN = "user@example.test";

    private Application app;
    private MailServer server;
    /**
     * The signed-in mail list, cast to BaseMailActivity because the tests call its
     * startRequestPermissions directly.
     */
    private BaseMailActivity list;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = MailServer.start();
        server.pointApp(app);
        server.addAccount(LOGIN, "secret");
        list = (BaseMailActivity) SignedInApp.signIn(app, server, LOGIN, "secret");
    }

    @After
    public void tearDown() {
        // The app's request arbiter is stopped first, waiting up to 10 seconds, so work it still
        // runs does not reach a server that has already stopped.
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    /** The gate of the mail list asks for storage: the permissions screen it opens, shown. */
    private ActivityController<VitalPermissionsActivity> askForStorage() {
        // as the access processor asks, with the list of the denied permissions
        list.startRequestPermissions(new ArrayList<>(Collections.singletonList(Permission.WRITE_EXTERNAL_STORAGE)));
        // The request appears only as an intent the list started; Robolectric does not launch it,
        // so the screen is built from it below.
        Intent request = shadowOf(list).getNextStartedActivity();
        assertNotNull(request);
        assertEquals(VitalPermissionsActivity.class.getName(), request.getComponent().getClassName());
        // setup runs create, start and resume with the request intent, so the screen receives the
        // asked permissions as it would on a device.
        ActivityController<VitalPermissionsActivity> screen = Robolectric.buildActivity(VitalPermissionsActivity.class, request).setup();
        // Runs what the screen posted to the main thread while starting, before callers read its
        // views.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void grantingTheAskedPermissionClosesTheScreenWithOk() throws Exception {
        ActivityController<VitalPermissionsActivity> screen = askForStorage();
        VitalPermissionsActivity activity = screen.get();
        String shown = Launch.describe(activity);
        // The screen names the asked permission group; on failure the assertion message shows the
        // whole screen.
        assertTrue(shown, shown.contains("Storage"));

        activity.findViewById(R.id.grand_permission).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records the system permission request but does not answer it, so the test
        // grants the asked permissions itself and passes an all-granted result back under the
        // recorded request code.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        shadowOf(app).grantPermissions(asked);
        int[] results = new int[asked.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, results);
        // Pausing and resuming mimics the return from the system permission dialog before the
        // result code is checked.
        screen.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void skippingClosesTheScreenWithCanceled() throws Exception {
        VitalPermissionsActivity activity = askForStorage().get();

        // Nothing is granted here; the skip button alone has to end the screen.
        activity.findViewById(R.id.button_skip).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
