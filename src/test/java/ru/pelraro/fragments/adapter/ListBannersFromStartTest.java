package ru.pelraro.fragments.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.my.mail.Launch;
import com.my.mail.SignedInApp;

import android.app.Activity;
import android.view.View;

import com.my.mail.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import ru.pelraro.stub.server.MailServer;
import ru.pelraro.ui.SlideStackActivity;

/**
 * The mail list asks the ad server (mobile/ads on the "ads" host) for its banners and shows
 * the server's own banner among the mail; a slot no network fills leaves the list or the message
 * view, and the no-fill is reported to the ad server. It starts the app and signs in through its screens, so
 * it runs in a JVM of its own (the pom's from-start execution).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = com.my.mail.PlatformAccountManagerShadow.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ListBannersFromStartTest {

    private SignedInApp signedIn;

    @Before
    public void setUp() throws Exception {
        signedIn = SignedInApp.serve();
    }

    @After
    public void tearDown() {
        signedIn.stop();
    }

    @Test
    public void listShowsTheBannerTheAdServerAnswers() throws Exception {
        signedIn.server.addMessage(SignedInApp.LOGIN, 0, "friend@example.test", "Lunch on Friday", "See you there");
        signedIn.server.addAdBanner("folder", "Garden tools", "Spring sale on rakes", "https://shop.example.test/rakes");

        SlideStackActivity list = signedIn.signIn();

        assertNotNull(Launch.awaitContaining(list, "Lunch on Friday"));
        // the user pulls the list: it is synced and its banners are asked for again
        SignedInApp.pull(list);
        MailServer.Request request = signedIn.server.lastRequest("/mobile/ads");
        assertTrue("the list asks the ad server", request != null);
        assertNotNull("the banner is shown:\n" + Launch.describe(list), Launch.awaitContaining(list, "Garden tools"));
    }

    @Test
    public void aListSlotTheNetworkLeavesEmptyLeavesTheList() throws Exception {
        signedIn.server.addMessage(SignedInApp.LOGIN, 0, "friend@example.test", "Lunch on Friday", "See you there");
        signedIn.server.addProviderBanner("folder", "google", "/6499/mail/list");
        java.util.List<?> noFills = SignedInApp.recordEvents(signedIn.app, "Ad_Spinner_Error");

        SlideStackActivity list = signedIn.signIn();
        Launch.awaitContaining(list, "Lunch on Friday");
        SignedInApp.pull(list);
        assertTrue("the network filled no ad", SignedInApp.await(list, () -> !noFills.isEmpty()));
        android.support.v7.widget.RecyclerView rows = list.findViewById(R.id.recycler_view);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertNotNull(Launch.describe(list), Launch.awaitContaining(list, "Lunch on Friday"));
    }

    @Test
    public void theMessageViewsAdSlotsAreGivenToTheirNetworkAndHiddenAndReportedOnNoFill() throws Exception {
        signedIn.server.addMessage(SignedInApp.LOGIN, 0, "friend@example.test", "Lunch on Friday", "See you there");
        String noFill = signedIn.server.addProviderBanner("msg_body", "google", "/6499/mail/read");
        signedIn.server.addProviderBanner("messagebelow", "google", "/6499/mail/below");

        SlideStackActivity list = signedIn.signIn();
        Launch.awaitContaining(list, "Lunch on Friday");
        assertTrue(Launch.tap(list.getWindow().getDecorView(), "Lunch on Friday"));
        Activity read = Launch.follow(signedIn.app, list);
        assertNotNull(Launch.describe(read), Launch.awaitContaining(read, "See you there"));
        // the slots above the body and below the message are given to the network's banners,
        // which the stand-in leaves empty
        View top = read.findViewById(R.id.mailview_banner_top);
        View bottom = read.findViewById(R.id.mailview_banner_bottom);
        assertTrue("the slots are shown for the network", SignedInApp.await(() -> top.getVisibility() == View.VISIBLE
                && bottom.getVisibility() == View.VISIBLE));
        // the network tells of no fill; once its time is up the empty slots are hidden
        assertTrue("the empty slots are hidden", SignedInApp.await(() -> top.getVisibility() == View.GONE
                && bottom.getVisibility() == View.GONE));
        // the user goes back to the list and leaves the app: the list sends the ad statistics held,
        // the network's no-fill among them
        read.onBackPressed();
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(list);
        String path = java.net.URI.create(noFill).getPath();
        assertTrue("the no-fill is reported", SignedInApp.await(() -> signedIn.server.lastRequest(path) != null));
    }
}
