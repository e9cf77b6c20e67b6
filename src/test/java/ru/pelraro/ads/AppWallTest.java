package ru.pelraro.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.my.mail.Launch;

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
 * J58: the app wall the drawer and the "more apps" screen load through the app's ad service: the
 * ad network (myTarget's stand-in) fills no ad, and the app wall has no section to show.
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
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    @Test
    public void anUnfilledAppWallHasNoSections() throws Exception {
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
     * J58: a tapped section of the drawer's app wall opens the screen of all the wall's apps. The
     * stand-in network fills no section, so the drawer's presenter is given the tap the section
     * passes on.
     */
    @Test
    @org.robolectric.annotation.Config(shadows = com.my.mail.PlatformAccountManagerShadow.class)
    public void aTappedSectionOpensAllApps() throws Exception {
        server.addAccount("user@example.test", "secret");
        android.app.Activity login = Launch.awaitLanding(Launch.start(app), ru.pelraro.mailapp.MailLoginActivity.class);
        android.support.v4.app.FragmentActivity list = (android.support.v4.app.FragmentActivity) Launch.awaitLanding(
                Launch.signIn(login, "user@example.test", "secret"), ru.pelraro.ui.SlideStackActivity.class);
        org.robolectric.Shadows.shadowOf(app).checkActivities(true);
        for (android.support.v4.app.Fragment fragment : list.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ru.pelraro.fragments.mailbox.FoldersFragment) {
                ((ru.pelraro.fragments.mailbox.AttachAdapter) ((ru.pelraro.fragments.mailbox.FoldersFragment) fragment).getPresenter())
                        .onAppwallSectionClick();
            }
        }

        android.app.Activity allApps = Launch.follow(app, list);
        assertTrue(String.valueOf(allApps), allApps instanceof ru.pelraro.ui.AllAppsPromoActivity);
    }
}
