package ru.pelraro.ui.writemail;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.my.mail.PlatformAccountManagerShadow;
import com.my.mail.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.stub.server.MailServer;

/**
 * J32 send to myself: what is shared into the screen is kept out of sight until the message is
 * sent; a send the compose checks refuse shows the screen with the reason.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlatformAccountManagerShadow.class)
public class MailToMySelfActivityTest {

    private Application app;
    private MailServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = MailServer.start();
        server.pointApp(app);
        server.addAccount("user@example.test", "secret");
        SignedInApp.signIn(app, server, "user@example.test", "secret");
        com.my.mail.Launch.await(() -> CommonDataManager.from(app).getMailboxContext().getProfile() != null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void sharedNoteStaysHiddenUntilARefusedSendShowsIt() throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "memo")
                .putExtra(Intent.EXTRA_TEXT, "note to self")
                .setClassName(app, MailToMySelfActivity.class.getName());
        Activity activity = Robolectric.buildActivity(MailToMySelfActivity.class, intent).setup().get();
        SignedInApp.idle();
        assertFalse(activity.findViewById(R.id.write_message_container).isShown());

        shadowOf(activity).clickMenuItem(R.id.toolbar_action_send);
        SignedInApp.idle();

        assertTrue(activity.findViewById(R.id.write_message_container).isShown());
        String shown = SignedInApp.shownTexts(activity);
        assertTrue(shown, shown.contains("note to self"));
        assertTrue(shown, shown.contains(activity.getString(R.string.newmail_no_recipients)));
        assertTrue(server.mailbox().account("user@example.test").sent().isEmpty());
    }
}
