/*
 * Runs ImapLoadFoldersCommand directly against a JavaMail IMAPStore connected to a local IMAP
 * server. The server holds the user and an extra "Receipts" mailbox besides its default folders.
 * The load helper maps each returned folder's full name to its id. Two providers are compared: one
 * matched from the server's provider info, and one built with an empty map.
 */
package ru.pelraro.mailbox.cmd.imap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.mail.imap.IMAPStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Session;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.stub.server.ImapSmtpServer;

/**
 * The folders of an IMAP account as the app stores them: INBOX and the folders that the provider
 * info names are the app's system folders; any other folder gets an id of its own, never a system
 * folder's.
 */
@RunWith(RobolectricTestRunner.class)
public class ImapLoadFoldersCommandTest {

    private static final String LOGIN = "user@example.test";

    private ImapSmtpServer server;
    private IMAPStore store;

    @Before
    public void setUp() throws Exception {
        server = ImapSmtpServer.start();
        // addUser returns the new user, whom the host manager needs in order to create the
        // "Receipts" mailbox.
        server.greenMail().getManagers().getImapHostManager().createMailbox(server.addUser(LOGIN, "secret"), "Receipts");
        // A session with empty properties is enough here, since the host, port and credentials are
        // all given to connect.
        store = (IMAPStore) Session.getInstance(new Properties()).getStore("imap");
        // The store is connected once per test and closed in tearDown before the server stops.
        store.connect("127.0.0.1", server.imapPort(), LOGIN, "secret");
    }

    @After
    public void tearDown() throws Exception {
        store.close();
        server.stop();
    }

    @Test
    public void foldersNamedByTheProviderAreTheSystemFolders() {
        // The matched provider names the server's Sent, Drafts, Trash and Spam folders, so they
        // map to the system ids.
        ProviderInfo provider = new ProviderInfoMatcher().match(server.providersInfo("example.test"), "example.test");

        Map<String, Long> ids = load(provider);

        assertEquals(Long.valueOf(MailBoxFolder.FOLDER_ID_INBOX), ids.get("INBOX"));
        assertEquals(Long.valueOf(MailBoxFolder.FOLDER_ID_SENT), ids.get("Sent"));
        assertEquals(Long.valueOf(MailBoxFolder.FOLDER_ID_DRAFTS), ids.get("Drafts"));
        assertEquals(Long.valueOf(MailBoxFolder.FOLDER_ID_TRASH), ids.get("Trash"));
        assertEquals(Long.valueOf(MailBoxFolder.FOLDER_ID_SPAM), ids.get("Spam"));
        // The test asks only that an unnamed folder's id is at or above 1000000, which keeps it
        // clear of the system ids checked above.
        assertTrue(String.valueOf(ids), ids.get("Receipts") >= 1000000L);
    }

    @Test
    public void aFolderNoOneNamesGetsNoSystemId() {
        // With an empty name-to-id map, the assertions below expect only INBOX to keep its system
        // id.
        ProviderInfo unnamed = new ProviderInfo(true, java.util.Collections.<Endpoint>emptyList(),
                java.util.Collections.<Endpoint>emptyList(), new HashMap<String, Long>());

        Map<String, Long> ids = load(unnamed);

        assertEquals(Long.valueOf(MailBoxFolder.FOLDER_ID_INBOX), ids.get("INBOX"));
        for (String name : new String[]{"Sent", "Drafts", "Trash", "Spam", "Receipts"}) {
            assertTrue(name + " " + ids, ids.get(name) >= 1000000L);
        }
    }

    /**
     * Taking a FolderIdCache lets both a matched and a hand-built ProviderInfo be passed in.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Long> load(FolderIdCache provider) {
        // onExecute is called directly with null, bypassing any executor, and runs against the
        // store opened in setUp.
        Object status = new ImapLoadFoldersCommand(RuntimeEnvironment.getApplication(), provider, LOGIN, store).onExecute(null);
        // The failure message shows the status when it is not OK.
        assertTrue(String.valueOf(status), status instanceof CommandStatus.OK);
        Map<String, Long> ids = new HashMap<>();
        for (MailBoxFolder folder : ((CommandStatus<List<MailBoxFolder>>) status).getData()) {
            // If two folders shared a full name, the later one would overwrite the earlier in the
            // map.
            ids.put(folder.getFullName(), folder.getId());
        }
        return ids;
    }
}
