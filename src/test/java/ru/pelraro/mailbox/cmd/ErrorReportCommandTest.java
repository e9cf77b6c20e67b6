package ru.pelraro.mailbox.cmd;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.my.mail.Launch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.stub.server.MailServer;
import ru.pelraro.util.ErrorDetails;

/**
 * The report the message view makes of a message it could not load (GetMailMessageCommand's
 * ErrorReportCommand) is uploaded to the crash service with its name, message and the result.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = com.my.mail.PlatformAccountManagerShadow.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ErrorReportCommandTest {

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
    public void aMessageLoadErrorReportReachesTheCrashService() throws Exception {
        ErrorReportCommand.ErrorReportParams params = new ErrorReportCommand.ErrorReportParams(
                "cannot_load_message_content", "Not loaded message",
                ErrorDetails.create(ErrorDetails.fromResult("ERROR 500"), ErrorDetails.fromContext(app)));

        new ErrorReportCommand(app, params).execute(RequestArbiter.from(app));

        assertTrue(server.mailbox().events().toString(), Launch.await(() -> server.mailbox().events().stream()
                .anyMatch(e -> e.startsWith("crash /api/2/apps/") && e.contains("cannot_load_message_content: Not loaded message")
                        && e.contains("Result: ERROR 500"))));
    }

    /**
     * The app checks its database each time its configuration is loaded (at its start): an account
     * row it cannot read is reported to the crash service with the rows as they are stored.
     */
    @Test
    public void anUnreadableAccountRowIsReportedWhenTheAppLoadsItsConfiguration() throws Exception {
        Launch.start(app);
        com.my.mail.SignedInApp.signIn(app, server, com.my.mail.SignedInApp.LOGIN, com.my.mail.SignedInApp.PASSWORD);
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                app.getDatabasePath("mailbox.db").getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READWRITE);
        // a row the app has not read yet (not in its cache), with a transport the app does not know
        db.execSQL("UPDATE accounts SET _id = ?, transport_type = ?", new Object[]{"ghost@example.test", "CARRIER_PIGEON"});
        db.close();

        com.my.mail.SignedInApp.loadConfiguration(app);

        assertTrue(server.mailbox().events().toString(), Launch.await(() -> server.mailbox().events().stream()
                .anyMatch(e -> e.startsWith("crash /api/2/apps/") && e.contains("db_integrity: MailboxProfiles select fail")
                        && e.contains("CARRIER_PIGEON"))));
    }
}
