/*
 * Runs the app's account-level commands against a MailServer and checks both the CommandStatus
 * each command returns and what the server's own Mailbox.Account then holds. Before each test,
 * setUp starts the server and points the app at it. It then creates the server account, stores
 * that account's mpop token in an Android account, and builds a mailbox context for the same
 * login. The order matters, because signIn reads the token of the account that addAccount
 * returned. Most commands run on the test thread through onExecute(null). The push and upload
 * commands go through a RequestArbiter instead, and the test waits up to 30 seconds on the future
 * before reading getResult().
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.arbiter.ExecutorFactory;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.fragments.mailbox.SearchSuggestion;
import ru.pelraro.helpers.HelperCondition;
import ru.pelraro.helpers.HelperRecord;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachMoney;
import ru.pelraro.mailbox.content.AttachMoneyViewModel;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.FilterCondition;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.SearchResult;
import ru.pelraro.mailbox.content.MailAttacheEntryLocalFile;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;
import ru.pelraro.stub.server.MailServer;
import ru.pelraro.stub.server.Mailbox;
import ru.pelraro.util.push.MultiAccountSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The account services of the mail server as the app's commands use them (filters, the cloud,
 * address book suggestions, push settings, helpers, search): what the server then holds and what
 * the commands hand back, on success and on the server's refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountServiceCommandsTest {

    /**
     * The same login names the server account, the Android account and the mailbox profile, which
     * ties the three together for every command below.
     */
    private static final String LOGIN = "user@inbox.test";

    private MailServer server;
    private Context context;
    private MailboxContext mailboxContext;
    /**
     * The server-side account is kept so that tests can set its cloud space and read its filters,
     * cloud folders and push settings directly.
     */
    private Mailbox.Account account;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = MailServer.start();
        // The app is pointed at the server before any command runs, so the commands' requests
        // reach this server.
        server.pointApp(context);
        account = server.addAccount(LOGIN, "secret");
        signIn(LOGIN, account);
        mailboxContext = new BaseMailboxContext(new MailboxProfile(LOGIN));
    }

    /**
     * Registers an Android account of type "com.my.mail" and stores the server account's mpop
     * token under the token type "ru.pelraro.mpop.token". setUp uses it for the main login, and
     * the push test uses it for a second one.
     */
    private void signIn(String login, Mailbox.Account serverAccount) {
        Account androidAccount = new Account(login, "com.my.mail");
        AccountManager accountManager = AccountManager.get(context);
        accountManager.addAccountExplicitly(androidAccount, "secret", null);
        accountManager.setAuthToken(androidAccount, "ru.pelraro.mpop.token", serverAccount.mpopToken());
    }

    @After
    public void tearDown() {
        // Stops the server that setUp started, after every test.
        server.stop();
    }

    /**
     * Builds a filter that moves mail from any of the given senders into folderId and marks it
     * read. Each sender becomes one FROM condition, kept in the order given.
     */
    private static FilterParameters filterFrom(long folderId, String... froms) {
        return new FilterParameters.Builder().setFromEmails(Arrays.asList(froms)).setFolderId(folderId).setMarkAsRead(true).build();
    }

    @Test
    public void addedFilterComesBackInTheFilterSync() {
        CommandStatus<?> added = new AddFilterCommand(context, new AddFilterCommand.Params(mailboxContext,
                filterFrom(Mailbox.SPAM, "shop@ads.test", "news@ads.test"))).onExecute(null);

        // Passing String.valueOf(added) as the message shows the actual status when the assertion
        // fails.
        assertTrue(String.valueOf(added), added instanceof CommandStatus.OK);
        // The id is handed out by the server; the synced filter must carry the same id.
        String id = ((AddFilterCommand.Result) added.getData()).getId();
        CommandStatus<?> synced = new ServerFolderSyncCommand(context, new ServerCommandEmailParams(mailboxContext)).onExecute(null);
        @SuppressWarnings("unchecked")
        List<Filter> filters = (List<Filter>) synced.getData();
        assertEquals(1, filters.size());
        assertEquals(id, filters.get(0).getId());
        assertEquals(Mailbox.SPAM, filters.get(0).getDestFolder());
        assertTrue(filters.get(0).isRead());
        // The conditions come back in the same order as the senders passed to filterFrom: shop
        // first, then news.
        assertEquals(Arrays.asList(new FilterCondition(FilterCondition.Field.FROM, "shop@ads.test"),
                new FilterCondition(FilterCondition.Field.FROM, "news@ads.test")), filters.get(0).getFrom());
    }

    @Test
    public void filterBeyondTheServersLimitIsOverLimit() {
        // This loop fills the account exactly up to MAX_FILTERS; the statuses of these adds are
        // not checked.
        for (int i = 0; i < Mailbox.MAX_FILTERS; i++) {
            new AddFilterCommand(context, new AddFilterCommand.Params(mailboxContext, filterFrom(Mailbox.SPAM, i + "@ads.test"))).onExecute(null);
        }

        CommandStatus<?> status = new AddFilterCommand(context, new AddFilterCommand.Params(mailboxContext,
                filterFrom(Mailbox.SPAM, "one-more@ads.test"))).onExecute(null);

        // The refusal arrives as a generic ERROR whose data is the server's "over_limit" code, not
        // as a dedicated status class.
        assertTrue(String.valueOf(status), status instanceof CommandStatus.ERROR);
        assertEquals("over_limit", status.getData());
        // The count staying at MAX_FILTERS shows the refused filter was not stored.
        assertEquals(Mailbox.MAX_FILTERS, account.filters().size());
    }

    @Test
    public void attachmentsSavedToTheCloudAsFarAsItHasRoom() {
        Mailbox.Message message = server.addMessage(LOGIN, Mailbox.INBOX, "a@other.test", "Files", "see");
        Mailbox.Attachment small = server.addAttachment(message, "small.txt", "text/plain", new byte[10]);
        Mailbox.Attachment big = server.addAttachment(message, "big.bin", "application/octet-stream", new byte[100]);
        // There are 50 free bytes: small.txt (10 bytes) fits and big.bin (100 bytes) does not. So
        // the result lists one saved attach and "/Mail" holds only small.txt.
        account.cloudFreeBytes = 50;

        CommandStatus<?> status = new SaveAttachmentsToCloudCommand(context, new SaveAttachmentsToCloudCommand.Params(mailboxContext,
                Arrays.asList(attach(small), attach(big)), "/Mail")).onExecute(null);

        assertTrue(String.valueOf(status), status instanceof CommandStatus.OK);
        SaveAttachmentsToCloudCommand.Result result = (SaveAttachmentsToCloudCommand.Result) status.getData();
        assertEquals("/Mail", result.getFolder());
        assertEquals(1, result.getSavedAttaches().size());
        // The cloud map goes from folder path to the names of the files saved there.
        assertEquals(Collections.singletonList("small.txt"), account.cloud.get("/Mail"));
    }

    @Test
    public void fullCloudIsReportedAsFull() {
        Mailbox.Message message = server.addMessage(LOGIN, Mailbox.INBOX, "a@other.test", "Files", "see");
        Mailbox.Attachment big = server.addAttachment(message, "big.bin", "application/octet-stream", new byte[100]);
        // With 0 free bytes even the single 100-byte file cannot fit. The test expects the
        // dedicated ERROR_CLOUD_IS_FULL status, not an OK with nothing saved.
        account.cloudFreeBytes = 0;

        CommandStatus<?> status = new SaveAttachmentsToCloudCommand(context, new SaveAttachmentsToCloudCommand.Params(mailboxContext,
                Collections.singletonList(attach(big)), "/Mail")).onExecute(null);

        assertTrue(String.valueOf(status), status instanceof MailCommandStatus.ERROR_CLOUD_IS_FULL);
    }

    /**
     * Only the server attachment's id is carried over into the app's Attach.
     */
    private static Attach attach(Mailbox.Attachment attachment) {
        Attach attach = new Attach();
        attach.setId(attachment.id);
        return attach;
    }

    @Test
    public void suggestionsAreTheContactsMatchingTheQueryWeightedByMail() {
        account.addContact("anna@other.test", "Anna");
        account.addContact("boris@other.test", "Boris");
        server.addMessage(LOGIN, Mailbox.INBOX, "anna@other.test", "Hi", "one");
        // Anna has two messages and Boris none, so the expected weight of 2.0 matches Anna's mail
        // count.
        server.addMessage(LOGIN, Mailbox.INBOX, "anna@other.test", "Hi again", "two");

        CommandStatus<?> status = new GetSuggestionsRequestCommand(context, new GetSuggestionsRequestCommand.Params(mailboxContext, "ann"))
                .onExecute(null);

        List<SearchSuggestion> suggestions = ((GetSuggestionsRequestCommand.OkData) status.getData()).getSuggestions();
        // The query "ann" matches Anna only, so Boris is left out and exactly one suggestion is
        // expected.
        assertEquals(1, suggestions.size());
        assertEquals("anna@other.test", suggestions.get(0).getEmail());
        assertEquals(2.0, suggestions.get(0).getWeight(), 0);
    }

    @Test
    public void pushSettingsReachEveryAccountAndRefusedOnesAreNamed() throws Exception {
        Mailbox.Account second = server.addAccount("second@inbox.test", "secret");
        // Both profiles go into one MultiAccountSettings, so a single command covers both
        // accounts.
        MultiAccountSettings settings = new MultiAccountSettings("push-token-1", false,
                Arrays.asList(new MailboxProfile(LOGIN), new MailboxProfile("second@inbox.test")), new FilterAccessor());
        signIn("second@inbox.test", second);
        // The second account is signed in with a valid token, and then the server expires it, so
        // the server refuses only this account.
        second.expireTokens();

        ComponentFactory command = new ComponentFactory(context, settings);
        // The command runs on the arbiter's executor, and get() blocks until it finishes or 30
        // seconds pass.
        command.execute(new RequestArbiter(context, new ExecutorFactory())).get(30, TimeUnit.SECONDS);

        // The first account still receives the push token even though the second one was refused.
        assertEquals("push-token-1", account.pushSettings().get("push_token"));
        // The combined status NO_AUTH_MULTIPLE carries a list of AuthFailureInfo naming each
        // refused account.
        assertTrue(String.valueOf(command.getResult()), command.getResult() instanceof CommandStatus.NO_AUTH_MULTIPLE);
        @SuppressWarnings("unchecked")
        List<AuthFailureInfo> refused = (List<AuthFailureInfo>) ((CommandStatus<?>) command.getResult()).getData();
        assertEquals("second@inbox.test", refused.get(0).getAccount());
    }

    @Test
    public void shownHelperIsCountedByTheServer() {
        CommandStatus<?> saved = new SaveHelperOnServerCommand(context,
                new SaveHelperOnServerCommand.Params(mailboxContext, new HelperCondition(63).setShown())).onExecute(null);

        assertTrue(String.valueOf(saved), saved instanceof CommandStatus.OK);
        // One save as shown gives a server show count of 1.
        assertEquals(1, ((HelperRecord) saved.getData()).getShowCount());
        CommandStatus<?> loaded = new LoadHelpersOnServerCommand(context, new ServerCommandEmailParams(mailboxContext)).onExecute(null);
        @SuppressWarnings("unchecked")
        List<HelperRecord> helpers = (List<HelperRecord>) loaded.getData();
        assertEquals(63, helpers.get(0).getId());
        // Only the shown flag was set, so the save request must not carry an "enabled" parameter
        // at all.
        assertFalse(server.lastRequest("/api/v1/helpers/save").params.containsKey("enabled"));
    }

    @Test
    public void filesUploadedToTheCloudAreSharedAtTheUploadsLink() throws Exception {
        // A real file in the app's cache directory gives the uploader actual bytes and a file URI
        // to read.
        File file = new File(context.getCacheDir(), "report.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("quarterly report".getBytes("UTF-8"));
        }
        MailAttacheEntryLocalFile entry = new MailAttacheEntryLocalFile(file.length(), "report.txt", file.getPath(),
                file.toURI().toString(), null);

        CloudAttachmentsUploader uploader = new CloudAttachmentsUploader(context, mailboxContext, Collections.singletonList(entry), null);
        // Like the push test, the uploader runs through the arbiter and is awaited for up to 30
        // seconds.
        uploader.execute(new RequestArbiter(context, new ExecutorFactory())).get(30, TimeUnit.SECONDS);

        CommandStatus<?> status = (CommandStatus<?>) uploader.getResult();
        assertTrue(String.valueOf(status), status instanceof CommandStatus.OK);
        // The status data is the cloud folder path the upload landed in, and that folder must hold
        // exactly report.txt.
        assertEquals(Collections.singletonList("report.txt"), account.cloud.get((String) status.getData()));
    }

    @Test
    public void searchFindsTheMailWhoseSubjectMatches() {
        server.addMessage(LOGIN, Mailbox.INBOX, "a@other.test", "Invoice 42", "pay");
        server.addMessage(LOGIN, Mailbox.INBOX, "b@other.test", "Lunch", "eat");
        MailboxSearch search = new MailboxSearch();
        // The lowercase query "invoice" is expected to match the subject "Invoice 42" but not
        // "Lunch", so the search ignores case and the server counts one item.
        search.setSubject("invoice");

        CommandStatus<?> status = new MessagesSearchCommand(context, new MessagesSearchCommand.Params(mailboxContext, search, 0, 100, 0))
                .onExecute(null);

        SearchResult result = (SearchResult) status.getData();
        assertEquals(1, result.getServerItemsCount());
        assertEquals("Invoice 42", result.getMessages().get(0).getSubject());
    }

    @Test
    public void addressBookComesWithTheWeightOfEachContact() {
        account.addContact("anna@other.test", "Anna");
        server.addMessage(LOGIN, Mailbox.INBOX, "anna@other.test", "Hi", "one");

        CommandStatus<?> status = new ServerContactsCommand(context, new ServerCommandEmailParams(mailboxContext)).onExecute(null);

        List<Contact> contacts = ((ServerContactsCommand.Result) status.getData()).getContacts();
        assertEquals("anna@other.test", contacts.get(0).getEmail());
        assertEquals("Anna", contacts.get(0).getDisplayName());
        // Priority 1 matches Anna's single message here, just as the weight of 2.0 above matched
        // two.
        assertEquals(1, contacts.get(0).getPriority());
    }

    @Test
    public void moneyTransfersOfAMessageComeWithTheirStateAndAPendingOneCanBeCancelled() {
        Mailbox.Message message = server.addMessage(LOGIN, Mailbox.SENT, LOGIN, "Gift", "for you");
        // The server holds transfer tx-1 on a sent message, and the app is expected to read it as
        // PENDING.
        message.money.add(new Mailbox.MoneyTransfer("tx-1", "100", "RUB", "visa", 0));

        CommandStatus<?> loaded = new MessageAttachesRequestCommand(context,
                new MessageAttachesRequestCommand.Params(mailboxContext, message.id, String.valueOf(Mailbox.SENT))).onExecute(null);
        List<AttachMoney> transfers = ((MessageAttachesRequestCommand.Result) loaded.getData()).getAttachMoney();
        assertEquals("tx-1", transfers.get(0).getTransactionId());
        assertEquals(AttachMoneyViewModel.TransactionState.PENDING, transfers.get(0).getTransactionState());

        CommandStatus<?> cancelled = new CancelTransactionRequest(context,
                new CancelTransactionRequest.Params(mailboxContext, "tx-1")).onExecute(null);
        assertTrue(String.valueOf(cancelled), cancelled instanceof CommandStatus.OK);
        // A successful cancel changes the state of the server's own transfer record to "CANCELED".
        assertEquals("CANCELED", message.money.get(0).state);
    }

    @Test
    public void cancellingATransferTheServerDoesNotKnowIsABadRequest() {
        // No message on the server carries "tx-unknown", so the cancel is expected to come back as
        // BAD_REQUEST.
        CommandStatus<?> status = new CancelTransactionRequest(context,
                new CancelTransactionRequest.Params(mailboxContext, "tx-unknown")).onExecute(null);

        assertTrue(String.valueOf(status), status instanceof CommandStatus.BAD_REQUEST);
    }
}
