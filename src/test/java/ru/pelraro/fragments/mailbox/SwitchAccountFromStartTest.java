package ru.pelraro.fragments.mailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;

import com.my.mail.Launch;
import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.fragments.adapter.AccountsAdapter;
import ru.pelraro.mailapp.MailLoginActivity;
import ru.pelraro.stub.server.MailServer;
import ru.pelraro.stub.server.Mailbox;
import ru.pelraro.ui.SlideStackActivity;

/**
 * A second account added from the folder drawer (its add-account button, the app's login
 * screen); the mail list then shows the inbox of the account switched to in the drawer's
 * accounts, and signing out of one account leaves the app on the other.
 */
@RunWith(RobolectricTestRunner.class)
// a tall screen, so that the drawer shows its whole list down to the sign-out row
@Config(shadows = PlatformAccountManagerShadow.class, qualifiers = "w360dp-h1600dp")
public class SwitchAccountFromStartTest {

    static final String ANNA = "anna@example.test";
    static final String BORIS = "boris@example.test";

    private MailServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = MailServer.start();
        app = RuntimeEnvironment.getApplication();
        serveBoth(server, app);
    }

    /** Anna's and Boris's accounts on the server, each with a letter in the inbox. */
    static void serveBoth(MailServer server, Application app) {
        server.pointApp(app);
        server.addAccount(ANNA, "secret");
        server.addMessage(ANNA, Mailbox.INBOX, "friend@example.test", "Letter to Anna", "for anna");
        server.addAccount(BORIS, "secret2");
        server.addMessage(BORIS, Mailbox.INBOX, "friend@example.test", "Letter to Boris", "for boris");
    }

    @After
    public void tearDown() {
        ru.pelraro.mailbox.arbiter.RequestArbiter.from(app).stop(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
    }

    /** Signs Anna in from the start, then Boris from the drawer's add-account button; the mail list. */
    static Activity signInBoth(Application app) throws Exception {
        Activity list = Launch.awaitLanding(Launch.signIn(Launch.start(app), ANNA, "secret"), SlideStackActivity.class);
        assertNotNull(Launch.awaitContaining(list, "Letter to Anna"));
        openDrawer(list);
        list.findViewById(R.id.request_add_acc_btn).performClick();
        Activity login = Launch.awaitLanding(list, MailLoginActivity.class);
        Launch.signIn(login, BORIS, "secret2");
        // the login screen answers the add-account request and closes on the mail list
        assertTrue(Launch.describe(login), login.isFinishing());
        assertEquals(2, AccountManager.get(app).getAccountsByType("com.my.mail").length);
        return list;
    }

    static void openDrawer(Activity list) {
        ((DrawerLayout) list.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the account of the drawer's carousel that is not the current one. */
    private static void tapOtherAccount(Activity list) {
        openDrawer(list);
        RecyclerView accounts = (RecyclerView) list.findViewById(R.id.accounts_recycler);
        int current = ((AccountsAdapter) accounts.getAdapter()).getCurrentPosition();
        for (int i = 0; i < accounts.getChildCount(); i++) {
            View row = accounts.getChildAt(i);
            if (accounts.getChildAdapterPosition(row) != current) {
                row.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no other account in the drawer");
    }

    static String awaitListing(Activity list, String shown, String gone) throws InterruptedException {
        Launch.await(() -> Launch.describe(list).contains(shown) && !Launch.describe(list).contains(gone));
        return Launch.describe(list);
    }

    @Test
    public void theListShowsTheInboxOfTheAccountSwitchedTo() throws Exception {
        Activity list = signInBoth(app);

        String boris = awaitListing(list, "Letter to Boris", "Letter to Anna");
        assertTrue(boris, boris.contains("Letter to Boris"));
        assertFalse(boris, boris.contains("Letter to Anna"));

        tapOtherAccount(list);
        String anna = awaitListing(list, "Letter to Anna", "Letter to Boris");
        assertTrue(anna, anna.contains("Letter to Anna"));
        assertFalse(anna, anna.contains("Letter to Boris"));
    }
}
