/*
 * Asks LegacyHttpTransport for its folder-list and message-content commands and runs them with
 * onExecute(null) against a MailServer. setUp stores the account's mpop token in the Android
 * account under both "ru.pelraro.mpop.token" and "ru.pelraro". The casts to DirectoriesListRequest
 * and MessageContentRequest also check which command classes the transport returns; any other
 * class fails the test with a ClassCastException.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.LegacyHttpTransport;
import ru.pelraro.stub.server.Mailbox;
import ru.pelraro.stub.server.MailServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The HTTP transport's commands against the stand-in server: the folders of the account and the
 * content of a letter, and the status when the server has no such letter.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpTransportTest {

    private static final String LOGIN = "user@inbox.test";

    private MailServer server;
    private Context context;
    private MailboxContext mailboxContext;
    /**
     * JUnit creates a new test instance for each test method, so each test gets its own transport.
     */
    private final LegacyHttpTransport transport = new LegacyHttpTransport();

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
        // The same token is stored under a second token type as well.
        accountManager.setAuthToken(androidAccount, "ru.pelraro", account.mpopToken());
        mailboxContext = new BaseMailboxContext(new MailboxProfile(LOGIN));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void foldersComeWithTheSystemFolders() {
        CommandStatus<?> status = ((DirectoriesListRequest) transport.createLoadFoldersCommand(context, mailboxContext)).onExecute(null);

        assertTrue(String.valueOf(status), status instanceof CommandStatus.OK);
        List<Long> ids = new ArrayList<>();
        // The status data is cast unchecked to a list of folders.
        for (MailBoxFolder folder : (List<MailBoxFolder>) status.getData()) {
            ids.add(folder.getId());
        }
        // Only the presence of inbox, spam and trash is checked, not the number or order of the
        // folders.
        assertTrue(ids.toString(), ids.contains(MailBoxFolder.FOLDER_ID_INBOX));
        assertTrue(ids.toString(), ids.contains(MailBoxFolder.FOLDER_ID_SPAM));
        assertTrue(ids.toString(), ids.contains(MailBoxFolder.FOLDER_ID_TRASH));
    }

    @Test
    public void aLettersContentIsItsBodyAndAddresses() {
        // The letter is placed in folder 0 with a known subject, body and sender, so each field of
        // the content can be compared.
        Mailbox.Message letter = server.addMessage(LOGIN, 0, "ann@other.test", "Hello", "See you at five");

        CommandStatus<?> status = ((MessageContentRequest) transport.createLoadMessageContentCommand(context, mailboxContext,
                letter.id, RequestInitiator.MANUAL)).onExecute(null);

        assertTrue(String.valueOf(status), status instanceof CommandStatus.OK);
        MailMessageContent content = (MailMessageContent) status.getData();
        assertEquals(letter.id, content.getId());
        assertEquals("Hello", content.getSubject());
        assertEquals("See you at five", content.getBodyPlain());
        assertEquals("ann@other.test", content.getFrom());
        // The server saw the letter's id as the "id" parameter of the message request.
        assertEquals(letter.id, server.lastRequest("/api/v1/messages/message").param("id"));
    }

    @Test
    public void aLetterTheServerDoesNotHaveIsNoMessage() {
        CommandStatus<?> status = ((MessageContentRequest) transport.createLoadMessageContentCommand(context, mailboxContext,
                "no-such-letter", RequestInitiator.MANUAL)).onExecute(null);

        assertTrue(String.valueOf(status), status instanceof MailCommandStatus.NO_MSG);
    }
}
