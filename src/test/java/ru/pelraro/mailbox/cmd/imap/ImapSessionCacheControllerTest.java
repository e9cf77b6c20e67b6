package ru.pelraro.mailbox.cmd.imap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.mail.imap.IMAPStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.arbiter.ExecutorFactory;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.stub.server.ImapSmtpServer;

/**
 * The IMAP session kept by the session controller, dropped while the app cancels every request
 * (as the login screen does once a sign-in succeeded): cancelling a running IMAP command reports to
 * the controller, so the controller must not wait for the executor while it drops the session.
 */
@RunWith(RobolectricTestRunner.class)
public class ImapSessionCacheControllerTest {

    private static final String LOGIN = "user@example.test";

    private ImapSmtpServer server;
    private RequestArbiter arbiter;

    @Before
    public void setUp() {
        server = ImapSmtpServer.start();
        server.addUser(LOGIN, "secret");
        arbiter = new RequestArbiter(RuntimeEnvironment.getApplication(), new ExecutorFactory());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void cancellingAllWhileTheSessionIsDroppedDoesNotHang() throws Exception {
        // a sign-in check leaves its logged-in session with the controller
        ProviderInfo provider = new ProviderInfoMatcher().match(server.providersInfo("example.test"), "example.test");
        ImapAccountManager typed = new ImapAuthInfo(null, Authenticator.Type.DEFAULT, "secret");
        Object checked = new ImapCheckCredentialsCommand(typed, new ImapLoginCommand2(LOGIN, typed, provider))
                .execute(arbiter).get(30, TimeUnit.SECONDS);
        assertEquals("check_result_ok", ((CommandStatus<?>) checked).getData());
        ImapSessionCacheController controller = arbiter.getCommand(ImapSessionCacheController.class);

        // an IMAP command is running
        CountDownLatch running = new CountDownLatch(1);
        new Blocking(running).execute(arbiter);
        running.await(10, TimeUnit.SECONDS);

        // the session's idle time runs out while the app cancels all: the controller drops the
        // session under its lock, and the cancelled command reports to the controller
        CountDownLatch dropping = new CountDownLatch(1);
        Thread timeout = new Thread(() -> {
            synchronized (controller) {
                dropping.countDown();
                pause(300);
                controller.logout();
            }
        });
        timeout.start();
        dropping.await();
        Thread cancel = new Thread(arbiter::cancelAll);
        cancel.start();
        cancel.join(10000);
        timeout.join(10000);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse("cancelAll still waits", cancel.isAlive());
        assertFalse("the session drop still waits", timeout.isAlive());
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** An IMAP command that runs until it is cancelled. */
    private static class Blocking extends ImapCommand<String, Object> {

        private final CountDownLatch running;

        Blocking(CountDownLatch running) {
            super(LOGIN, null);
            this.running = running;
        }

        @Override
        protected boolean isSessionConnected() {
            return true;
        }

        @Override
        protected Object execute(IMAPStore store) throws CancelledException {
            running.countDown();
            try {
                new CountDownLatch(1).await();
            } catch (InterruptedException e) {
                throw new CancelledException();
            }
            return null;
        }
    }
}
