package com.my.mail;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import ru.pelraro.stub.server.MailServer;

/**
 * The app's start with no account: the launcher activity, followed to the screen the app lands
 * on, is drawn into target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PlatformAccountManagerShadow.class)
public class ScreenshotTest {

    @Test
    public void savesPngOfTheLandedScreen() throws Exception {
        MailServer server = MailServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The app is pointed at the server before it is launched, so the start's requests
            // reach the server.
            server.pointApp(app);
            Activity landed = Launch.start(app);
            System.out.println(Launch.describe(landed));
            File png = Launch.screenshot(landed, "start");
            // Only checks that the image file is not empty, not what it shows.
            assertTrue(png.length() > 0);
        } finally {
            server.stop();
        }
    }
}
