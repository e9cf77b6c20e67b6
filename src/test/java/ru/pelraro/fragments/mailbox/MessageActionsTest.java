package ru.pelraro.fragments.mailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.R;
import com.my.mail.SignedInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.pelraro.stub.server.Mailbox;
import ru.pelraro.ui.SlideStackActivity;

/**
 * J18: a message picked in the mail list (a long press starts the edit mode) and an action of the
 * edit mode's toolbar: the server's message changes and the list shows it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class, qualifiers = "h960dp")
public class MessageActionsTest {

    private SignedInApp app;
    private Mailbox.Message lunch;

    @Before
    public void setUp() throws Exception {
        app = SignedInApp.serve();
        app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "boss@example.test", "Quarterly report", "numbers");
        lunch = app.server.addMessage(SignedInApp.LOGIN, Mailbox.INBOX, "friend@example.test", "Lunch on Friday", "see you");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private SlideStackActivity pickLunch() throws Exception {
        SlideStackActivity list = app.open();
        SignedInApp.awaitShown(list, "Lunch on Friday");
        SignedInApp.longPress(list, "Lunch on Friday");
        return list;
    }

    @Test
    public void deleteMovesTheMessageToTrash() throws Exception {
        SlideStackActivity list = pickLunch();
        assertTrue(shadowOf(list).clickMenuItem(R.id.toolbar_thread_action_delete));
        // the undo snackbar's window runs out; only then is the move the user's to keep
        SignedInApp.await(list, () -> false);
        SignedInApp.pull(list);
        SignedInApp.await(list, () -> lunch.folderId == Mailbox.TRASH);
        assertEquals(Mailbox.TRASH, lunch.folderId);
        String screen = SignedInApp.awaitGone(list, "Lunch on Friday");
        assertFalse(screen, screen.contains("Lunch on Friday"));
        assertTrue(screen, screen.contains("Quarterly report"));
    }
}
