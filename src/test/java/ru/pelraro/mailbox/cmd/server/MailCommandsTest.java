/*
 * Runs the app's mail commands on the test thread with onExecute(null) against a MailServer. The
 * Android account holds the server account's mpop token under two token types. Each test checks
 * the returned status and either the server's mailbox or the parameters of the last request the
 * server recorded.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.stub.server.Mailbox;
import ru.pelraro.stub.server.MailServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Mail service commands of the app against the stand-in server: what the server's mailbox
 * became, and the status each command hands back, on success and on the server's errors.
 */
@RunWith(RobolectricTestRunner.class)
public class MailCommandsTest {

    private static final String LOGIN = "user@inbox.test";

    private MailServer server;
    private Context context;
    private MailboxContext mailboxContext;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = MailServer.start();
        server.pointApp(context);
        Mailbox.Account account = server.addAccount(LOGIN, "secret");
        Account androidAccount = new Account(LOGIN, "com.my.mail");
        AccountManager accountManager = AccountManager.get(context);
        accountManager.addAccountExplicitly(androidAccount, "secret", null);
        accountManager.setAuthToken(androidAccount, "ru.pelraro.mpop.token", account.mpopToken());
        accountManager.setAuthToken(androidAccount, "ru.pelraro", account.mpopToken());
        mailboxContext = new BaseMailboxContext(new MailboxProfile(LOGIN));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void cleanFolderEmptiesSpamOnTheServer() {
        // One message is put in folder 950, which the command is then asked to empty.
        server.addMessage(LOGIN, 950, "spammer@other.test", "Win", "now");

        CommandStatus<?> status = new CleanFolder(context, new CleanFolder.Params(mailboxContext, 950)).onExecute(null);

        assertTrue(String.valueOf(status), status instanceof CommandStatus.OK);
        assertTrue(server.mailbox().account(LOGIN).inFolder(950).isEmpty());
        // The clear request names its action in the "func_name" parameter.
        assertEquals("clear_folder", server.lastRequest("/cgi-bin/clearfolder").param("func_name"));
    }

    @Test
    public void cleanFolderOfUnknownFolderIsAnError() {
        // No folder 4242 exists on the server, so the command returns ERROR.
        CommandStatus<?> status = new CleanFolder(context, new CleanFolder.Params(mailboxContext, 4242)).onExecute(null);

        assertTrue(String.valueOf(status), status instanceof CommandStatus.ERROR);
    }

    @Test
    public void markAllReadLeavesMailAfterTheMarkTimeUnread() {
        Mailbox.Message old = server.addMessage(LOGIN, 0, "a@other.test", "Old", "text");
        Mailbox.Message recent = server.addMessage(LOGIN, 0, "b@other.test", "New", "text");
        // The message dates are set by hand so that the mark time falls between them.
        old.date = 1000;
        recent.date = 3000;

        CommandStatus<?> status = new MarkAllMessageCommand(context,
                MarkAllMessageCommand.Params.markRead(mailboxContext, 0, 2000 * 1000L)).onExecute(null);

        assertTrue(String.valueOf(status), status instanceof CommandStatus.OK);
        assertFalse(old.unread);
        assertTrue(recent.unread);
    }

    @Test
    public void movingAThreadTheServerDoesNotKnowIsThreadNotExist() {
        MailThread thread = new MailThread();
        // The server has no thread with this id; the representation's id and the target folder
        // 500002L play no part in the expected refusal.
        thread.setId("no-such-thread");
        MailThreadRepresentation representation = new MailThreadRepresentation();
        representation.setMailThread(thread);
        representation.setId(1);

        CommandStatus<?> status = new MoveThreadCommand(context, new MoveThreadCommand.Params(mailboxContext, 500002L,
                Collections.singletonList(representation))).onExecute(null);

        // The refusal comes back as the dedicated THREAD_NOT_EXIST status, not a generic ERROR.
        assertTrue(String.valueOf(status), status instanceof MailCommandStatus.THREAD_NOT_EXIST);
    }

    @Test
    public void searchSessionIdIsTheServersHash() {
        CommandStatus<?> status = new GetSearchSessionIdCommand(context,
                new GetSearchSessionIdCommand.Params(mailboxContext)).onExecute(null);

        assertTrue(String.valueOf(status), status instanceof CommandStatus.OK);
        String hash = ((GetSearchSessionIdCommand.AbjsHashResult) status.getData()).getHash();
        // The hash is not compared with a fixed value; the test only checks that it is not empty.
        assertFalse(hash.isEmpty());
        // The request sends the literal text "TIMESTAMP" as its "now" parameter.
        assertEquals("TIMESTAMP", server.lastRequest("/cgi-bin/abjs").param("now"));
    }
}
