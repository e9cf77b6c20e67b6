package ru.pelraro.mailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;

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

import ru.pelraro.stub.server.MailServer;
import ru.pelraro.ui.SlideStackActivity;

/**
 * J13: with an account signed in from the app's start, another app asks for "log in with" through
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
        server.stop();
    }

    @Test
    public void anotherAppIsRefusedItsSignatureNotTrusted() throws Exception {
        Activity list = Launch.awaitLanding(Launch.signIn(Launch.start(app), "user@example.test", "secret"), SlideStackActivity.class);
        assertEquals(Launch.describe(list), SlideStackActivity.class, list.getClass());
        PackageInfo caller = new PackageInfo();
        caller.packageName = "com.example.caller";
        caller.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
        shadowOf(app.getPackageManager()).installPackage(caller);

        Intent request = new Intent("ru.pelraro.auth.sdk.OAUTH_LOGIN");
        ResolveInfo screen = app.getPackageManager().resolveActivity(request, 0);
        assertEquals(SdkAuthActivity.class.getName(), screen.activityInfo.name);
        ActivityController<SdkAuthActivity> controller = Robolectric.buildActivity(SdkAuthActivity.class,
                request.setClassName(screen.activityInfo.packageName, screen.activityInfo.name));
        shadowOf(controller.get()).setCallingActivity(new ComponentName("com.example.caller", "com.example.caller.Main"));
        controller.setup();

        SdkAuthActivity sdk = controller.get();
        assertTrue(Launch.await(sdk::isFinishing));
        assertEquals(1, shadowOf(sdk).getResultCode());
        assertNull(shadowOf(sdk).getResultIntent());
    }
}
