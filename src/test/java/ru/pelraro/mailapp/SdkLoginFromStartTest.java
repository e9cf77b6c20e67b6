/*
 * Exercises the SDK "log in with" path while the app has accounts signed in through a stub mail
 * server. Two tests install a caller package with a chosen signature, build `SdkAuthActivity` with
 * that package as the calling activity, and check either refusal or the offered accounts. The
 * third checks that the SDK button's request matches only the mail app's screen, even when another
 * app declares a similar action. `TrustedSignatures` replaces one string resource so that a test
 * can choose the trusted digest; it applies only to the test whose `@Config` names it.
 */
package ru.pelraro.mailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;

import com.my.mail.Launch;
import com.my.mail.PlatformAccountManagerShadow;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import ru.pelraro.auth.sdk.SdkInitializer;
import ru.pelraro.auth.sdk.ui.MailRuLoginButton;
import ru.pelraro.stub.server.MailServer;
import ru.pelraro.ui.SlideStackActivity;

/**
 * With an account signed in from the app's start, another app asks for "log in with" through
 * the SDK's action, for a result; the app's manifest resolves it to the SDK login screen, which
 * checks the calling app's signature against the trusted ones (none are trusted): the caller is
 * refused (result code 1) and given no account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class SdkLoginFromStartTest {

    private MailServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = MailServer.start();
        app = RuntimeEnvironment.getApplication();
        server.pointApp(app);
        server.addAccount("user@example.test", "secret");
    }

    @After
    public void tearDown() {
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    @Test
    public void anotherAppIsRefusedItsSignatureNotTrusted() throws Exception {
        // Signs in from the start and waits until `SlideStackActivity` is shown. The next assert
        // reports the actual screen if it is not.
        Activity list = Launch.awaitLanding(Launch.signIn(Launch.start(app), "user@example.test", "secret"), SlideStackActivity.class);
        assertEquals(Launch.describe(list), SlideStackActivity.class, list.getClass());
        PackageInfo caller = new PackageInfo();
        caller.packageName = "com.example.caller";
        caller.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
        shadowOf(app.getPackageManager()).installPackage(caller);

        Intent request = new Intent("ru.pelraro.auth.sdk.OAUTH_LOGIN");
        // Resolution goes through the manifest, so the class-name assert proves that the action
        // reaches `SdkAuthActivity`.
        ResolveInfo screen = app.getPackageManager().resolveActivity(request, 0);
        assertEquals(SdkAuthActivity.class.getName(), screen.activityInfo.name);
        ActivityController<SdkAuthActivity> controller = Robolectric.buildActivity(SdkAuthActivity.class,
                request.setClassName(screen.activityInfo.packageName, screen.activityInfo.name));
        // Must precede `setup()` so the activity sees the caller when it checks the signature.
        shadowOf(controller.get()).setCallingActivity(new ComponentName("com.example.caller", "com.example.caller.Main"));
        controller.setup();

        SdkAuthActivity sdk = controller.get();
        // `Launch.await` polls until the activity is finishing, since the check may complete off
        // the main thread.
        assertTrue(Launch.await(sdk::isFinishing));
        assertEquals(1, shadowOf(sdk).getResultCode());
        // No result intent means no account data reached the caller.
        assertNull(shadowOf(sdk).getResultIntent());
    }

    /**
     * For a caller whose signature the test lays into trusted_app_signatures, the app's
     * accounts are offered in the picker; the one picked opens the OAuth page with its session.
     */
    @Test
    @Config(shadows = TrustedSignatures.class)
    public void aTrustedAppIsOfferedTheAccounts() throws Exception {
        // ann signs in from the start screen and bob through `SignedInApp`, giving two accounts on
        // domain-one.example for the picker.
        server.addAccount("ann@domain-one.example", "secret");
        Launch.awaitLanding(Launch.signIn(Launch.start(app), "ann@domain-one.example", "secret"), SlideStackActivity.class);
        com.my.mail.SignedInApp.signIn(app, server, "bob@domain-one.example", "secret");
        Signature key = new Signature(new byte[] {1, 2, 3, 4});
        PackageInfo caller = new PackageInfo();
        caller.packageName = "com.example.caller";
        caller.signatures = new Signature[] {key};
        shadowOf(app.getPackageManager()).installPackage(caller);
        // Hex SHA-256 of the signature bytes, computed the way the trusted list is matched.
        // `BigInteger(1, …)` reads the digest as unsigned, and `%064x` zero-pads it to 64
        // characters. For example, a digest starting with byte 0x0a yields "0a…" rather than
        // losing its leading zero.
        TrustedSignatures.digest = String.format("%064x", new java.math.BigInteger(1,
                java.security.MessageDigest.getInstance("SHA-256").digest(key.toByteArray())));

        ActivityController<SdkAuthActivity> controller = Robolectric.buildActivity(SdkAuthActivity.class,
                new Intent("ru.pelraro.auth.sdk.OAUTH_LOGIN").setClass(app, SdkAuthActivity.class));
        shadowOf(controller.get()).setCallingActivity(new ComponentName("com.example.caller", "com.example.caller.Main"));
        controller.setup();

        // A one-element array lets the lambda hand the found dialog view out, since a lambda
        // cannot assign a local variable.
        android.view.View[] picker = {null};
        // Waits until a dialog exists and its view holds bob's address; ann's is then checked in
        // the same view.
        assertTrue(Launch.await(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && Launch.find(picker[0] = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "bob@domain-one.example") != null));
        assertTrue(Launch.find(picker[0], "ann@domain-one.example") != null);
        assertTrue(Launch.tap(picker[0], "bob@domain-one.example"));
        // The cookie for the account's domain must contain bob's mpop token, showing that the
        // picked account's session was handed to the OAuth page.
        String cookie = android.webkit.CookieManager.getInstance().getCookie("https://.domain-one.example");
        assertTrue(String.valueOf(cookie), cookie != null && cookie.contains(server.mailbox().account("bob@domain-one.example").mpopToken()));
    }

    /**
     * Another installed app declares the SDK's sign-in action too: the sign-in button of an app
     * using the SDK still asks the mail app alone, which is the one holding the accounts.
     */
    @Test
    public void theSdksSignInButtonAsksTheMailAppAlone() throws Exception {
        // This activity declares the V1 action with the DEFAULT category, so a request relying on
        // the action alone would match two activities.
        ComponentName other = new ComponentName("com.example.other", "com.example.other.Login");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter action = new IntentFilter("ru.pelraro.auth.sdk.OAUTH_LOGIN_V1");
        action.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, action);
        SdkInitializer.init(app);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

        // The null second argument is the attribute set. The click starts the sign-in request for
        // a result, which the shadow records.
        new MailRuLoginButton(caller, null).performClick();

        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        List<ResolveInfo> screens = app.getPackageManager().queryIntentActivities(request, 0);
        // Exactly one match shows that the button's intent is narrowed to the mail app's
        // `SdkAuthActivity`.
        assertEquals(1, screens.size());
        assertEquals(SdkAuthActivity.class.getName(), screens.get(0).activityInfo.name);
    }

    /** The app's resources with the test's own trusted signature (the shipped list is empty). */
    @org.robolectric.annotation.Implements(android.content.res.Resources.class)
    public static class TrustedSignatures extends org.robolectric.shadows.ShadowResources {
        /**
         * Static because Robolectric creates the shadow instances; the test sets it before
         * building the activity, and every shadowed `Resources` reads it.
         */
        static String digest;
        @org.robolectric.annotation.RealObject
        private android.content.res.Resources real;

        @org.robolectric.annotation.Implementation
        protected String getString(int id) {
            return id == com.my.mail.R.string.trusted_app_signatures ? digest
                    : org.robolectric.util.reflector.Reflector.reflector(Direct.class, real).getString(id);
        }

        @org.robolectric.util.reflector.ForType(value = android.content.res.Resources.class, direct = true)
        interface Direct {
            String getString(int id);
        }
    }
}
