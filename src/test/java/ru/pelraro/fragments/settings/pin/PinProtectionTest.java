/*
 * Drives PIN protection through the settings screens under Robolectric, against a stub mail
 * server. Each test signs in, sets a PIN through setPin and sends the app to the background with
 * home. It then restarts the app and checks whether PinValidateActivity comes up. The started
 * tracker, registered in the @Before method, records which activities are started and resumed, so
 * that home pauses and stops exactly those. Besides the screens, access is checked directly with
 * CommonDataManager.checkPinAccess, which throws PinAccess.PinAccessException while the PIN is
 * still owed. The @After method stops the request arbiter, waiting up to ten seconds, before it
 * stops the server.
 */
package ru.pelraro.fragments.settings.pin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.api.GoogleApiClient;
import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.R;
import com.my.mail.SignedInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import ru.pelraro.fragments.settings.FromDrawer;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.mailbox.content.PinAccess;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.stub.server.MailServer;
import ru.pelraro.ui.RequestCode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * PIN protection from the settings: the PIN set there is asked for once the app comes back to
 * the foreground after the lock timeout; the right PIN lets the user in, a wrong one is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class PinProtectionTest {

    /**
     * Indexed by digit value: DIGITS[d] is the keypad button for digit d, so type clicks DIGITS[7]
     * for the character '7'.
     */
    private static final int[] DIGITS = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
            R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};

    private MailServer server;
    private Application app;

    @Before
    public void signIn() throws Exception {
        server = MailServer.start();
        app = RuntimeEnvironment.getApplication();
        SignedInApp.signIn(app, server, "user@example.test", "secret");
        // Registered only after sign-in, so started records only the lifecycle events that come
        // after this call.
        app.registerActivityLifecycleCallbacks(started);
    }

    /** The activities started and not stopped: the app is in the foreground while there are some. */
    private final StartedActivities started = new StartedActivities();

    /**
     * shown holds each activity from onActivityStarted until onActivityStopped, and resumed holds
     * it from onActivityResumed until onActivityPaused. Adding an activity that is already present
     * leaves a set unchanged. Because shown is a LinkedHashSet, home walks it in start order.
     */
    private static class StartedActivities implements Application.ActivityLifecycleCallbacks {
        final java.util.Set<Activity> shown = new java.util.LinkedHashSet<>();
        final java.util.Set<Activity> resumed = new java.util.HashSet<>();

        @Override public void onActivityCreated(Activity a, android.os.Bundle b) { }
        @Override public void onActivityStarted(Activity a) { shown.add(a); }
        @Override public void onActivityResumed(Activity a) { resumed.add(a); }
        @Override public void onActivityPaused(Activity a) { resumed.remove(a); }
        @Override public void onActivityStopped(Activity a) { shown.remove(a); }
        @Override public void onActivitySaveInstanceState(Activity a, android.os.Bundle b) { }
        @Override public void onActivityDestroyed(Activity a) { }
    }

    /** The user presses home: every shown screen of the app pauses and stops. */
    private void home() {
        SignedInApp.leave();
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        // Walks a copy, because callActivityOnStop fires onActivityStopped, which removes the
        // activity from started.shown. Iterating the live set while it shrinks would throw
        // ConcurrentModificationException.
        for (Activity activity : new java.util.ArrayList<>(started.shown)) {
            // Only activities that are still resumed get paused, so the order is pause and then
            // stop, as on the platform. An activity that is started but already paused is only
            // stopped.
            if (started.resumed.contains(activity)) {
                instrumentation.callActivityOnPause(activity);
            }
            instrumentation.callActivityOnStop(activity);
        }
        // Runs the work posted by the pause and stop callbacks, so the app has finished going to
        // the background before a test restarts it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    private static void type(Activity screen, String pin) {
        for (char c : pin.toCharArray()) {
            // c - '0' turns the character into its digit, so '5' clicks DIGITS[5]. A character
            // that is not a digit would index outside the array and throw.
            screen.findViewById(DIGITS[c - '0']).performClick();
            // Idles after every click, so the screen has handled each digit before the next one
            // arrives.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Settings -> PIN protection -> turn it on -> the PIN typed twice; the lock timeout chosen. */
    private ProtectionSettingsActivity setPin(String pin, String lockAfter) throws Exception {
        SettingsActivity settings = FromDrawer.settings(app);
        SignedInApp.tapPreference(settings, "app_protection");
        ProtectionSettingsActivity protection = (ProtectionSettingsActivity) SignedInApp.next(settings);
        SignedInApp.tapPreference(protection, "app_protection_pin_enable");
        // Turning the PIN on starts PinChangeActivity for a result. Robolectric does not launch
        // it, so the intent is taken from the shadow, its action is checked, and a controller
        // drives the activity by hand.
        Intent setPin = shadowOf(protection).getNextStartedActivityForResult().intent;
        assertEquals("action_set_pin", setPin.getAction());
        ActivityController<PinChangeActivity> controller = SignedInApp.controller(PinChangeActivity.class, setPin);
        shadowOf(Looper.getMainLooper()).idle();
        // The same PIN is typed twice, once to enter it and once to confirm it. Only then is the
        // change screen expected to finish with RESULT_OK.
        type(controller.get(), pin);
        type(controller.get(), pin);
        assertTrue(SignedInApp.waitFor(() -> controller.get().isFinishing()));
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        // The result is handed back to the protection screen by hand, as the platform would do
        // once the child finishes. Without this the protection screen never learns that the PIN
        // was set.
        shadowOf(protection).receiveResult(setPin, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        SignedInApp.tapPreference(protection, "app_protection_pin_lock_timeout");
        // The lock timeout is picked by its label in the dialog, for example "immediately" or
        // "after 1 minute".
        SignedInApp.chooseInDialog(lockAfter);
        return protection;
    }

    @Test
    public void thePinIsAskedForAfterTheTimeoutAndOnlyTheRightOneLetsIn() throws Exception {
        // With "immediately", any trip to the background makes the next start ask for the PIN.
        ProtectionSettingsActivity protection = setPin("2580", "immediately");
        assertTrue(ProtectionSettingsActivity.isPinEnabled(app));
        // Right after the PIN is set, access is still open, so this call must not throw.
        CommonDataManager.from(app).checkPinAccess();

        // the app goes to the background and the user opens it again: it asks for the PIN
        home();
        Activity reopened = SignedInApp.start(app);
        assertTrue(SignedInApp.describe(reopened), reopened instanceof PinValidateActivity);
        PinValidateActivity validate = (PinValidateActivity) reopened;
        // "1111" is not the PIN "2580" that was set, so it must be refused.
        type(validate, "1111");
        assertTrue(SignedInApp.waitFor(
                () -> SignedInApp.describe(validate).contains(validate.getString(R.string.error_incorrect_pin))));
        assertFalse(validate.isFinishing());
        // The refused attempt must leave access locked, so checkPinAccess has to throw. Reaching
        // fail means it did not throw.
        try {
            CommonDataManager.from(app).checkPinAccess();
            fail("a wrong PIN let the user in");
        } catch (PinAccess.PinAccessException expected) {
        }
        type(validate, "2580");
        // The right PIN finishes the screen with RESULT_OK, and after that checkPinAccess passes
        // again.
        assertTrue(SignedInApp.waitFor(() -> validate.isFinishing()));
        assertEquals(Activity.RESULT_OK, shadowOf(validate).getResultCode());
        CommonDataManager.from(app).checkPinAccess();
    }

    @Test
    public void withTheFingerprintOnARecognisedFingerLetsInAndAnUnrecognisedOneIsRefused() throws Exception {
        // a device with a fingerprint sensor and an enrolled finger; the user allowed its use
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_FINGERPRINT, true);
        // The fingerprint feature, the hardware, an enrolled finger and the permission are all set
        // before setPin. The protection screen is expected to offer the fingerprint option
        // afterwards.
        org.robolectric.shadows.ShadowFingerprintManager sensor =
                org.robolectric.shadow.api.Shadow.extract(app.getSystemService(android.hardware.fingerprint.FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setHasEnrolledFingerprints(true);
        shadowOf(app).grantPermissions(android.Manifest.permission.USE_FINGERPRINT);
        ProtectionSettingsActivity protection = setPin("2580", "immediately");
        SignedInApp.tapPreference(protection, "app_protection_fingerprint_enable");
        assertTrue(ProtectionSettingsActivity.isFingerprintEnabled(app));

        home();
        Activity reopened = SignedInApp.start(app);
        assertTrue(SignedInApp.describe(reopened), reopened instanceof PinValidateActivity);
        assertTrue(reopened.findViewById(R.id.fingerprint_button).isShown());
        // A failed scan shows the auth-fail toast and leaves the PIN screen open. Only the
        // successful scan that follows finishes it with RESULT_OK.
        sensor.authenticationFails();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.pin_fingerptint_auth_fail), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(reopened.isFinishing());
        sensor.authenticationSucceeds();
        assertTrue(SignedInApp.waitFor(reopened::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(reopened).getResultCode());
        CommonDataManager.from(app).checkPinAccess();
    }

    /** "Forgot PIN", sign out: every account signs out and the app starts over on the login screen. */
    @Test
    public void aForgottenPinSignsOutOfAllAccounts() throws Exception {
        // A second account is signed in, so the sign-out has to cover more than one account.
        SignedInApp.signIn(app, server, "other@example.test", "secret");
        setPin("2580", "immediately");
        home();
        Activity validate = SignedInApp.start(app);
        assertTrue(SignedInApp.describe(validate), validate instanceof PinValidateActivity);

        validate.findViewById(R.id.forgot_pin_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The validation screen finishes with result code 7629. The loop hands that same code to
        // each BaseMailActivity still shown, because the test runner does not deliver the result
        // itself.
        assertEquals(7629, shadowOf(validate).getResultCode());
        for (Activity shown : new java.util.ArrayList<>(started.shown)) {
            if (shown instanceof ru.pelraro.ui.BaseMailActivity) {
                shadowOf(shown).receiveResult(validate.getIntent(), 7629, null);
            }
        }

        // Waits until the account manager holds no account of the app's type. A restart then has
        // to land on MailLoginActivity.
        assertTrue(SignedInApp.waitFor(() -> android.accounts.AccountManager.get(app).getAccountsByType("com.my.mail").length == 0));
        Activity restarted = SignedInApp.start(app);
        assertTrue(SignedInApp.describe(restarted), restarted instanceof ru.pelraro.mailapp.MailLoginActivity);
    }

    @Test
    public void withinTheLockTimeoutTheAppOpensWithoutThePin() throws Exception {
        // With "after 1 minute", the trip to the background and the restart both fall within the
        // timeout, so no PIN screen is expected.
        setPin("2580", "after 1 minute");

        home();
        Activity reopened = SignedInApp.start(app);

        assertFalse(SignedInApp.describe(reopened), reopened instanceof PinValidateActivity);
        CommonDataManager.from(app).checkPinAccess();
    }

    /** Setting a PIN takes the accounts' credentials out of Smart Lock. */
    @Test
    public void settingAPinDeletesTheSavedSmartLockCredential() throws Exception {
        // A credential for the login is saved before any PIN exists. The test then waits until no
        // saved credential is found for that login.
        GoogleApiClient client = new GoogleApiClient.Builder(app).addApi(Auth.CREDENTIALS_API).build();
        client.connect();
        Auth.CredentialsApi.save(client, new Credential.Builder("user@example.test").setPassword("secret").build());

        setPin("2580", "after 1 minute");

        assertTrue(SignedInApp.waitFor(() -> Auth.CredentialsApi.saved("user@example.test") == null));
    }
}
