/*
 * Checks the app wall that MyTargetAdsManager loads. With no banners set, the load returns an
 * empty list. With banners set through NativeAppwallAd.setForTest, the signed-in drawer shows an
 * Apps section that opens AllAppsPromoActivity, where a tapped app starts an activity for its
 * link. tearDown resets the banners to an empty list so they do not carry into the next test. It
 * then stops the RequestArbiter, waiting up to ten seconds, before stopping the server.
 */
package ru.pelraro.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.my.mail.Launch;
import com.my.mail.SignedInApp;
import com.my.target.nativeads.banners.NativeAppwallBanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.stub.server.MailServer;

/**
 * The app wall the drawer and the "more apps" screen load through the app's ad service: an
 * ad network (myTarget's stand-in) that fills no ad leaves the app wall no section to show.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppWallTest {

    private MailServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = MailServer.start();
        app = Launch.application(server);
    }

    @After
    public void tearDown() {
        com.my.target.nativeads.NativeAppwallAd.setForTest(java.util.Collections.emptyList());
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    @Test
    public void anUnfilledAppWallHasNoSections() throws Exception {
        // One-element arrays let the lambda write the result and a done flag, which the test
        // thread then polls through Launch.await.
        Object[] result = {null};
        boolean[] done = {false};
        MyTargetAdsManager.from(app).load(command -> {
            result[0] = ((Command<?, ?>) command).getResult();
            done[0] = true;
        });

        assertTrue(Launch.await(() -> done[0]));
        assertTrue(String.valueOf(result[0]), result[0] instanceof List);
        assertEquals(0, ((List<?>) result[0]).size());
    }

    /**
     * The drawer shows the app wall's section; tapped, it opens the screen of all the wall's
     * apps, where a tapped app opens its link.
     */
    @Test
    @org.robolectric.annotation.Config(shadows = com.my.mail.PlatformAccountManagerShadow.class, qualifiers = "h1600dp")
    public void aTappedSectionOpensAllApps() throws Exception {
        com.my.target.nativeads.NativeAppwallAd.setForTest(java.util.Arrays.asList(
                new NativeAppwallBanner("1", "Cloud", "Your files", "https://apps.example.test/cloud", false),
                new NativeAppwallBanner("2", "Calendar", "Your days", "https://apps.example.test/calendar", false),
                new NativeAppwallBanner("3", "Notes", "Your notes", "https://apps.example.test/notes", true)));
        // The account must exist on the server before the login screen signs in with the same
        // credentials.
        server.addAccount(SignedInApp.LOGIN, SignedInApp.PASSWORD);
        android.app.Activity login = Launch.awaitLanding(Launch.start(app), ru.pelraro.mailapp.MailLoginActivity.class);
        android.app.Activity list = Launch.awaitLanding(
                Launch.signIn(login, SignedInApp.LOGIN, SignedInApp.PASSWORD), ru.pelraro.ui.SlideStackActivity.class);

        SignedInApp.openFolder(list, "More");
        // Expects the section title and the titles of the first two banners among the shown texts;
        // Notes, the third banner, is not checked here.
        assertTrue(SignedInApp.describe(list), SignedInApp.shown(list).containsAll(java.util.Arrays.asList("Apps", "Cloud", "Calendar")));
        android.app.Activity allApps = Launch.follow(app, list);
        assertTrue(String.valueOf(allApps), allApps instanceof ru.pelraro.ui.AllAppsPromoActivity);
        SignedInApp.awaitShown(allApps, "Calendar");
        SignedInApp.tap(allApps, "Cloud");
        // Tapping Cloud should start an activity whose data is that banner's link. A missing
        // intent becomes the string null, so the assertion fails with a message instead of
        // throwing.
        android.content.Intent opened = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals("https://apps.example.test/cloud", String.valueOf(opened == null ? null : opened.getData()));
    }
}
