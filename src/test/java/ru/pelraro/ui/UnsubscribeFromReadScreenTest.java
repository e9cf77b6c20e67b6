package ru.pelraro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.R;
import com.my.mail.SignedInApp;

import ru.pelraro.stub.server.Mailbox;

/**
 * Unsubscribing from the read screen's menu, while the opened letter's thread still syncs in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class UnsubscribeFromReadScreenTest {

    private SignedInApp app;

    @Before
    public void setUp() throws Exception {
        app = SignedInApp.serve();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** Where the configuration allows it, the read screen's menu unsubscribes from the letter's sender. */
    @Test
    public void theReadScreensMenuUnsubscribesFromTheSender() throws Exception {
        app.server.setConfigValue("unsubscribe_enabled", true);
        SignedInApp.loadConfiguration(app.app);
        app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "news@example.test", "Weekly news", "This week").mailingList = true;
        SlideStackActivity list = app.open();
        // the thread's letters come in after the read screen opens: the user taps before
        ru.pelraro.stub.server.MailServer.Hold sync = app.server.hold("/api/v1/m/threads/messages");
        ReadActivity read = ReadMessageTest.read(app, list, "Weekly news");

        assertTrue(shadowOf(read).getOptionsMenu().findItem(R.id.mailview_action_unsubscribe).isVisible());
        assertTrue(SignedInApp.await(read, sync::arrived));
        assertTrue(shadowOf(read).clickMenuItem(R.id.mailview_action_unsubscribe));
        sync.release();

        // the change is stored for the next sync with the server (the list's), which takes it there
        Mailbox.Account account = app.server.mailbox().account(SignedInApp.LOGIN);
        com.j256.ormlite.dao.Dao<ru.pelraro.mailbox.content.MailMessage, Integer> mails = ru.pelraro.mailbox.content.MailContentProvider
                .getDao(app.app, ru.pelraro.mailbox.content.MailMessage.class);
        SignedInApp.await(read, () -> {
            try {
                return account.unsubscribed.contains("news@example.test")
                        || mails.queryBuilder().where().raw("(changes & " + (1 << 8) + ") != 0").countOf() > 0;
            } catch (java.sql.SQLException e) {
                throw new AssertionError(e);
            }
        });
        SignedInApp.pull(list);
        SignedInApp.await(list, () -> account.unsubscribed.contains("news@example.test"));
        assertEquals(java.util.Collections.singleton("news@example.test"), account.unsubscribed);
        // the change, once taken there, is not sent again by the next syncs
        SignedInApp.pull(list);
        app.awaitIdle();
        assertEquals(1L, app.server.requests().stream().filter(r -> r.path.contains("messages/unsubscribe")).count());
    }
}
